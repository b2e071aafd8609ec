// Built-in images, texts and jar reads under the second part's name: all members live in com.zalvodor.m.util.Resources.
package com.zalvodor.media.util;

public class ImageLoader extends com.zalvodor.m.util.Resources {}
