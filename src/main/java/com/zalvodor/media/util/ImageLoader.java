// Built-in images, texts and jar reads under 002's name: all members live in com.zalvodor.m.util.Resources.
package com.zalvodor.media.util;

public class ImageLoader extends com.zalvodor.m.util.Resources {}
