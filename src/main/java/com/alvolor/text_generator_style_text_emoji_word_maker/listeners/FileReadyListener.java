/*
 * Callback that receives a File once it is ready.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.listeners;

import java.io.File;

public interface FileReadyListener {
    void onFileReady(File file);
}
