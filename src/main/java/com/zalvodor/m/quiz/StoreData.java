package com.zalvodor.m.quiz;

/**
 * The quiz progress of one record cache, as read by QuizStore (record layout in QuizStore).
 * Every array starts empty, so a store used for the first time needs no read.
 */
public class StoreData {
	/**
	 * readData always replaces this with the fourteen record ids before any QuizStore write uses
	 * it.
	 */
	public int[] slots = new int[0];
	public int sessionCount;
	public long sessionStart;
	public int[] elapsed = new int[0];
	public String[] keys = new String[0];
	public int[] answered = new int[0];
	public int[] maxValues = new int[0];
	public long[] lastAnswered = new long[0];
	public int[] unansweredViews = new int[0];
	public String[] entryKeys = new String[0], labels = new String[0], answerLabels = new String[0];
	public int[] correct = new int[0], kinds = new int[0], failedCounts = new int[0];
}
