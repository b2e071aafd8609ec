// Texts, images and error alerts under 003's name: all members live in com.zalvodor.m.util.Resources.
package com.zalvodor.media.util;

public class Strings extends com.zalvodor.m.util.Resources {}
