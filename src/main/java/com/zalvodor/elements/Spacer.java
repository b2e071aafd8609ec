/*
 * A disabled element with no owner that carries only an integer marker.
 */
package com.zalvodor.elements;

public class Spacer extends Element{
  public int marker=0;
  public Spacer(){
    super(false, null);
  }
}
