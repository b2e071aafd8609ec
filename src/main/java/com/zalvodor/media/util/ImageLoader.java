// Built-in images, texts and jar reads under the name the parser, layout, cache and task classes use: all members live in com.zalvodor.m.util.Resources.
package com.zalvodor.media.util;

public class ImageLoader extends com.zalvodor.m.util.Resources {}
