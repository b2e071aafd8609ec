// Texts, images and error alerts under the name media.player uses: all members live in com.zalvodor.m.util.Resources.
package com.zalvodor.media.util;

public class Strings extends com.zalvodor.m.util.Resources {}
