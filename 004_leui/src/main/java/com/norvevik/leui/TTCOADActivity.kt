package com.norvevik.leui

/**
 * The sender and the reader of this extra must use the same key.
 */
const val EXTRA_OAD_TYPE = "com.norvevik.leui.EXTRA_OAD_TYPE"

private const val KEY_FILE_PATH = "com.norvevik.leui.KEY_OAD_FILE_PATH"
private const val KEY_RESET_CMD = "com.norvevik.leui.KEY_RESET_CMD"

private const val TAG = "TTCOADActivity"
