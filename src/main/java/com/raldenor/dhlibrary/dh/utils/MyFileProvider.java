/*
 * Inherits all behavior from androidx FileProvider and adds no members.
 */
package com.raldenor.dhlibrary.dh.utils;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
