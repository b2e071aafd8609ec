/*
 * Carries one question's settings plus parallel answer and hint arrays, and converts them to and
 * from an ordered list of sixteen byte blocks.
 */
package com.zalvodor.cache.ui;

import com.zalvodor.media.util.RmsConverter;

/**
 * Data container with serialization support for question contents */
public class QuestionData {
	public int claimedHintPoints=0;
	
	/**
	 * label defaults to empty so toBytes can call getBytes on it; questionId must be set before
	 * toBytes is called.
	 */
	public String questionId, displayName, label="";
	public char displayType;
	public int points;

	/**
	 * Each answer sits at the same position across sourceTexts, answerTexts, answerPoints,
	 * answerIndexes and selectionIndexes.
	 */
	public String[] answerTexts=new String[0],sourceTexts=new String[0];
	public int[] answerPoints=new int[0], answerIndexes=new int[0], selectionIndexes=new int[0];
	
	/**
	 * Each hint lines up the same way across hintTexts, hintPoints, slotIndex, secondaryIndex and
	 * claimed.
	 */
	public int[] hintPoints=new int[0],slotIndex=new int[0],secondaryIndex=new int[0],claimed=new int[0];
	public String[]  hintTexts=new String[0];
	
	
	public QuestionData(){
		
	}
	//from bytes
	public QuestionData(byte[][] data) {
	
		// Blocks 0 to 12 must all be present, in the order toBytes writes them.
		questionId=new String(data[0]);
		points=RmsConverter.readFirstInt(data[1]);
		// displayType is stored as its character code.
		displayType=(char)RmsConverter.readFirstInt(data[2]);
		// A null displayName is written as an empty block, so it comes back as an empty string,
		// not null.
		displayName=new String(data[3]);
		
		answerIndexes=RmsConverter.intsFromBytes(data[4]);
		answerPoints=RmsConverter.intsFromBytes(data[5]);
		sourceTexts=RmsConverter.stringArrayFromBytes(data[6]);
		answerTexts=RmsConverter.stringArrayFromBytes(data[7]);
		
		slotIndex=RmsConverter.intsFromBytes(data[8]);
		hintPoints=RmsConverter.intsFromBytes(data[9]);
		hintTexts=RmsConverter.stringArrayFromBytes(data[10]);
		claimed=RmsConverter.intsFromBytes(data[11]);
		
		claimedHintPoints=RmsConverter.readFirstInt(data[12]);
		// Blocks 13 to 15 are optional; shorter records keep the defaults given at the field
		// declarations.
		if(data.length>13)
			label=new String(data[13]);
		if(data.length>14) selectionIndexes=RmsConverter.intsFromBytes(data[14]);
		if(data.length>15) secondaryIndex=RmsConverter.intsFromBytes(data[15]);
		
	}
	/**
	 * To byte array
	 */
	public byte[] toBytes(){
		
		//convert
		byte[][] val=new byte[][] 
		      {questionId.getBytes(),
				RmsConverter.intToBytes(points),
				 RmsConverter.intToBytes(displayType),
				 displayName==null?new byte[0]:displayName.getBytes(),
				 
				 RmsConverter.intArrayToBytes(answerIndexes),
				 RmsConverter.intArrayToBytes(answerPoints),
				 RmsConverter.stringArrayToBytes(sourceTexts),
				 RmsConverter.stringArrayToBytes(answerTexts),
				 
				 RmsConverter.intArrayToBytes(slotIndex),
				 RmsConverter.intArrayToBytes(hintPoints),
				 RmsConverter.stringArrayToBytes(hintTexts),
				 RmsConverter.intArrayToBytes(claimed),
				 RmsConverter.intToBytes(claimedHintPoints),
				 label.getBytes(),
				 RmsConverter.intArrayToBytes(selectionIndexes),
				 RmsConverter.intArrayToBytes(secondaryIndex)
				 };
		
		return RmsConverter.serialiseByteArrays(val);
		
	}
}
