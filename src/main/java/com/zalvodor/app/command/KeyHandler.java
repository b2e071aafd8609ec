package com.zalvodor.app.command;

import com.zalvodor.app.AppState;
import com.zalvodor.core.tags.Page;
import com.zalvodor.elements.Element;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.Navigator;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.media.util.ArrayUtils;

/**
 * Key, pointer and scroll handling for page canvases. canvas.scrollOffset is the vertical scroll offset, 0
 * at the top and negative when scrolled down.
 */
public class KeyHandler {
	
	public static int repeatStep=10;
		
	public static final int[] keyCodes = new int[] {
		'5', '2', '8', '7', '9', '*',
		'#', '0' };
	
	/**
	 * Index 7 of keyCodes is '0'.
	 */
	public final static int fireKey=keyCodes[7];

	//returns true if the key was consumed
	public static boolean handleKey(int keyID, MainCanvas canvas) {
		if(canvas==null || canvas.page==null) return false;
		
		Page page = canvas.page;
		Element[] elements=page.elements;				
		
		//handle if nothing is existent
		if (elements.length<=0) return false;
						
		int parentIndex=findSelected(canvas);					
		
		int viewPortHeight = com.zalvodor.app.ui.PageListRenderer.contentHeight;  
		
		//give the key to the selected element first
		if (parentIndex>-1 && elements[parentIndex].owner.onKey(elements[parentIndex], keyID, canvas)) {
			return true;
				
		} if (keyID==KeyCodes.codes[2] || keyID==keyCodes[2]) {
			
			int height=0;
			// Walks back past trailing null slots to find the last real element. This assumes at
			// least one element is non-null.
			Element e=elements[elements.length-1];
			int stepsBack=1;
			while (e==null) {
				e=elements[elements.length-1-stepsBack];
				stepsBack+=1;
			}
			
			height=e.owner.getBottom(e);
			
			// True when the whole content fits inside the viewport minus the top and bottom
			// margins, so there is nothing to scroll.
			boolean fitToDisplay=(canvas.scrollOffset+height) <= viewPortHeight - com.zalvodor.app.ui.PageListRenderer.marginY *2;
			
			//scroll down
			int newParent=findTarget(keyID, canvas, true, elements, fitToDisplay);
						
			// If the target is the old selection but it has been unselected, this falls through to
			// a plain scroll step.
			if (page.selectedIndex>=0 && page.selectedIndex==newParent && !elements[page.selectedIndex].selected) {
				newParent=-1;
				canvas.repaint();
			}
			
			if(newParent==-1) {
				//everything visible
				if(fitToDisplay)
				 return true;
				 
				//normal scroll down by step
				canvas.scrollOffset-=repeatStep;
				
				int bottom=e.owner.getBottom(e);
				// Clamps the scroll so the last element's bottom rests 2 px above the lower margin
				// and the view never scrolls past the end.
				if (canvas.scrollOffset + bottom<viewPortHeight-com.zalvodor.app.ui.PageListRenderer.marginY*2+2) {
					//set last box to lowest point
					int rest=bottom-viewPortHeight+com.zalvodor.app.ui.PageListRenderer.marginY*2;
					canvas.scrollOffset=rest*(-1)-2;
				}				
									
				scrollToItem(newParent, canvas);
				canvas.repaint();
				return true;
			}
			
			if (page.selectedIndex>=0) //remove selection of last one
				elements[page.selectedIndex].selected=false;
			page.selectedIndex = newParent;			
			elements[newParent].selected=true;

			scrollToItem(newParent, canvas);
			canvas.repaint();
			return true;
		} else if (keyID==KeyCodes.codes[1] || keyID==keyCodes[1]) {
			//scroll up
			
			boolean fitToDisplay=canvas.scrollOffset>=0;
			int newParent=findTarget(keyID, canvas, false, elements, fitToDisplay);
			
			if(newParent==-1) {
				//scroll by step
				canvas.scrollOffset+=repeatStep;
				//we are at the top				
				if (canvas.scrollOffset>0) canvas.scrollOffset = 0;
				
				scrollToItem(newParent, canvas);
				canvas.repaint();
				return true;
				
			} else {
				if (page.selectedIndex>=0) //remove selection of last one
					elements[page.selectedIndex].selected=false;
				page.selectedIndex = newParent;
			}
			
			elements[newParent].selected=true;

			scrollToItem(newParent, canvas);
			canvas.repaint();
			return true;
			
		} else if(parentIndex>-1 && (keyID==KeyCodes.codes[3] || keyID==keyCodes[3] || keyID==KeyCodes.codes[4] || keyID==keyCodes[4])) {
			
			//left/right: select the neighbouring visible element
			int startIndex=parentIndex-1;
			boolean towardsRight=keyID==KeyCodes.codes[4] || keyID==keyCodes[4];
			if(towardsRight) {
				startIndex=parentIndex+1;
			}
			// Stops at the first null. Only the nearest visible neighbour is tried, and if it does
			// not overlap vertically the key is not consumed.
			for(int i=startIndex;i>=0 && i<elements.length;) {					
				if(elements[i]==null) break;
				if (elements[i].enabled) {
					//only move if both elements share a row
					int upperIndex=i;
					int lowerIndex=parentIndex;
					if(i>parentIndex) {
						upperIndex=parentIndex;
						lowerIndex=i;
					} 
					
					// The two elements count as one row when the upper one's bottom reaches below
					// the lower one's top.
					if ( 
							elements[upperIndex].owner.getBottom(elements[upperIndex])>elements[lowerIndex].owner.getTop(elements[lowerIndex])
					) {
						//select
						elements[page.selectedIndex].selected=false;
						page.selectedIndex=i;
						elements[i].selected=true;
						scrollToItem(i, canvas);					
						canvas.repaint();
						return true;
					} else
						return false;
				}
				if (towardsRight)i++; 					
				else i--;
			}
		}											
		return false;
	}

	/**
	 * Returns the index to select next, or -1 when the key should scroll instead. It may unselect
	 * the current element as a side effect.
	 */
	private static int findTarget(int keyID, MainCanvas canvas, boolean scrollDown, Element[] elements, boolean fitToDisplay) {
		int viewPortHeight = com.zalvodor.app.ui.PageListRenderer.contentHeight;  
		// Turns the negative scroll offset into a positive pixel offset.
		int offset=canvas.scrollOffset*(-1);
		int visParent=-1;

		int[] visible=new int[0];
		int[] all = canvas.page.visibleIndexes;
		if(fitToDisplay) {
			visible=all;
		}
		
		for (int i=0; i<all.length;i++) {
			int index=all[i];
			Element e=elements[index];
			if (e==null) continue;
			
			if(e.selected) visParent=index;
			
			if(fitToDisplay) continue; //all visible elements
			
			if(scrollDown) {
				// On the way down, candidates start at or below the offset and either end in the
				// upper half of the view, or are at least half a view tall and start before the
				// middle.
				if(e.owner.getTop(e)>=offset && ((
						e.owner.getBottom(e)-offset <= viewPortHeight/2
						)|| (
								e.owner.getBottom(e)-e.owner.getTop(e)>= viewPortHeight/2
								&& e.owner.getTop(e)<offset+viewPortHeight/2)
						) ) {
					visible=ArrayUtils.append(visible, index);
				
				} 
			} else {
				// On the way up, candidates lie in the lower half, or are tall elements whose
				// bottom is in view past the middle, with a 10 px tolerance.
				if (
						(e.owner.getTop(e)-offset>=viewPortHeight/2 && e.owner.getBottom(e)-offset<viewPortHeight-10) || 
						(e.owner.getBottom(e)-e.owner.getTop(e)>= viewPortHeight/2 && e.owner.getBottom(e)-offset<viewPortHeight && e.owner.getBottom(e)-offset>viewPortHeight/2-10 )
						) {
					visible=ArrayUtils.append(visible, index);
				}
			}
		}
		
		if(visible.length<=0) return -1;
		
		int newParentIndex=-1;
		
		if(keyID==KeyCodes.codes[2] || keyID==keyCodes[2]) {//Down
			// Nothing after the current selection is a candidate, so the key scrolls.
			if(visParent>-1 && visible[visible.length-1]<=visParent)
				return -1;
			
			//find next element
			if(visParent==-1) {
				int i=0;
				while(i<visible.length && !isVisible(elements[visible[i]], canvas)) i++;
				
				//if no element was found then we are the last one
				//=>no action
				if(i>=visible.length) return -1;
				if(isVisible(elements[visible[i]], canvas))
					return visible[i];
				return -1;
			}

			for (int y=0; y<visible.length;y++) {
				if (visible[y]==visParent && y<visible.length-1 ) {
							newParentIndex=visible[y+1];
				}												
			}
			
			if (newParentIndex==visParent)
				return -1;
			
			if(visParent!=-1) {
				elements[visParent].selected=false;
			}
			return newParentIndex;
			
			
		} else if(keyID==KeyCodes.codes[1] || keyID==keyCodes[1]) { //Up
			
			if(visParent>-1 && visible[0]>=visParent)
				return -1;
			
			//find next element
			if(visParent==-1) {
				int i=visible.length-1;
				while(i>=0 && !isVisible(elements[visible[i]], canvas)) i--;
				
				//if no element was found then we are the last one
				//=>no action
				if(i<0) return -1;
				if(isVisible(elements[visible[i]], canvas))
					return visible[i];
				return -1;
			}
			

			for (int y=0; y<visible.length;y++) {
				if (visible[y]==visParent && y-1>=0)
					if (isVisible(elements[visible[y]], canvas))
						newParentIndex=visible[y-1];
			}

			// When nothing earlier is found and the last element is selected, the last candidate
			// is picked if it is visible.
			if (newParentIndex==-1 && visParent==elements.length-1 && isVisible(elements[visible[visible.length-1]], canvas))
				newParentIndex=visible[visible.length-1];

			if (newParentIndex==visParent)
				return -1;
			
			if(visParent!=-1) {
				elements[visParent].selected=false;
			}
			return newParentIndex;
			
		}
		
		return -1;
	}

	
	//fill int array with index of all visible elements
	public static void collectVisible(Page page, MainCanvas canvas)
    {
		Element[] items=page.elements;

        page.visibleIndexes = new int[0];
        for(int i=0;i<items.length;i++) {            
        	 if (items[i] == null) continue;
               if (!items[i].enabled) continue;            
               page.visibleIndexes=ArrayUtils.append(page.visibleIndexes, i);           
        }
    }
		
	
	//check if this item is visible
	public static boolean isVisible(Element e, MainCanvas canvas) {
	
		if(e==null) return false;
		int viewPortHeight = PageListRenderer.contentHeight;  
		int offset=canvas.scrollOffset*(-1);
		int top=e.owner.getTop(e);
		int bottom=e.owner.getBottom(e);
		
		//smaller
		if (top>=offset 
				//bottom smaller
				&& bottom-offset<viewPortHeight
				) return true;
		
		//too big
		if(bottom-top>=viewPortHeight/2) {
			if(bottom-offset>viewPortHeight/2-10 && top<(offset+viewPortHeight-20)) return true;				
		}
				
		return false;
	}
	
	//unselects the item if it is no longer visible
	private static void scrollToItem(int index, MainCanvas canvas) {

		//if index<0 then find now selected
		int selected = index;
		
		if(selected<0) {
			selected=findSelected(canvas);
		}
		if(selected<0) return;
		
		if (canvas.page.elements[selected]==null)
			return;
		
		if (!isVisible(canvas.page.elements[selected], canvas)) {
			//unselect
			canvas.page.elements[selected].selected=false;
		}
	}

	private static int findSelected(MainCanvas canvas) {
		for (int i=0; i<canvas.page.visibleIndexes.length;i++) {
			Element e=canvas.page.elements[canvas.page.visibleIndexes[i]];
			if(e!=null && e.selected) return canvas.page.visibleIndexes[i];
		}
		return -1;
	}

	/**
	 * Offers a pointer event to each listed element. If a second element also accepts hitTest
	 * without handling the indexed call, the event stops there. Elements in visibleIndexes are assumed
	 * non-null.
	 */
	public static boolean dispatchPointer(int x, int y, MainCanvas canvas)
    {
        
        if(canvas==null || canvas.page==null)return false;
        Element[] elements=canvas.page.elements;
 
        boolean forwardEvent=true;
        for(int i=0;i<canvas.page.visibleIndexes.length;i++)
        {
        	Element item=elements[canvas.page.visibleIndexes[i]];
        	if(item.owner.hitTest(item,x,y,canvas)) {
        		if (item.owner.onPointerEvent(item,x,y,canvas,i))
        			return true;
        		if (!forwardEvent)
        			return false;
        		forwardEvent = false;
        	}
                
        }
        return false;
    }

	public static boolean handleScroll(int keyID, MainCanvas canvas) {

		if (canvas.page != null) {
			if ((keyID == KeyCodes.codes[3] || keyID == keyCodes[3]) && canvas.page.offset > 0) {

				canvas.page.offset--;
				// Cannot trigger, since offset was above 0 before the decrement.
				if (canvas.page.offset < 0) {
					canvas.page.offset = 0;
					return true;
				}
				PageListRenderer.reloadPage(canvas);
				canvas.repaint();
				return true;

			} else if ((keyID == KeyCodes.codes[4] || keyID == keyCodes[4]) && canvas.page.offset + 1 < canvas.page.getCount()) {

				canvas.page.offset++;
				int count=canvas.page.getCount();
				
				// A listener takes up one entry of the count, so the last page index is one lower.
				if(canvas.page.listener!=null) count-=1;
				
				if (canvas.page.offset >= count) {
					canvas.page.offset = count - 1;
					return true;
				}
				PageListRenderer.reloadPage(canvas);
				canvas.repaint();
				return true;
			}
		}
		// or fire
		
		if (keyID == KeyCodes.codes[7] || keyID == keyCodes[7] || keyID==fireKey) {

			//if the menu is shown, open its page
			
			AppState state = AppState.instance;
			
			if (canvas.equals(state.menu)) {
				state.showDisplayable(state.menu.pageCanvas);
			} else {

				Navigator.navigate(canvas);
			}

			return true;
		}
		return false;
	}

	public static boolean handleMove(MainCanvas canvas,int pointerX, int pointerY,
			int mx, int my) {
		
		// Returns a fling vector with a threshold of 15. diffx encodes the gesture kind and
		// direction, and diffy is the scroll amount.
		int[] vector=com.zalvodor.app.ui.PageListRenderer.computeFlingVector(15, pointerX, pointerY, mx, my);
		int diffx=vector[0];
		int diffy=vector[1];
		
		//no difference
		if(diffx==0) return false;
		
		//a multiple of 7 changes the page, anything else scrolls up or down
		boolean scrollUpDown=diffx%7!=0;
		
		if (scrollUpDown) {
			if(diffx%5==0) diffx*=-1;
		}
						
		if(scrollUpDown) {
			Page page = canvas.page;
			Element[] elements=page.elements;				
			
			int viewPortHeight = com.zalvodor.app.ui.PageListRenderer.contentHeight;  

			//scroll up
			if(diffx>0) { 
				canvas.scrollOffset+=diffy;
				if (canvas.scrollOffset>0) canvas.scrollOffset = 0;
			} else {
				
				int height=0;
				// Walks back past trailing null slots to the last real element, as handleKey does.
				Element e=elements[elements.length-1];
				int stepsBack=1;
				while (e==null) {
					e=elements[elements.length-1-stepsBack];
					stepsBack+=1;
				}
				
				height=e.owner.getBottom(e);
				
				boolean fitToDisplay=(canvas.scrollOffset+height) <= viewPortHeight - com.zalvodor.app.ui.PageListRenderer.marginY *2;

				//scroll down
				if(fitToDisplay)
					 return true;
				
				canvas.scrollOffset-=diffy;
				int bottom=e.owner.getBottom(e);
				if (canvas.scrollOffset + bottom<viewPortHeight-com.zalvodor.app.ui.PageListRenderer.marginY*2+2) {
					//set last box to lowest point
					int rest=bottom-viewPortHeight+com.zalvodor.app.ui.PageListRenderer.marginY*2;
					canvas.scrollOffset=rest*(-1)-2;
				}				
			}
			scrollToItem(canvas.page.selectedIndex, canvas);	
			
			canvas.repaint();
			return true;				
		} else {
			//previous page
			if(diffx>0) {
				canvas.page.offset--;
				if(canvas.page.offset<0) {
					canvas.page.offset=0	;
					return true;
				}
			} else {
				//next page
				canvas.page.offset++;
				// A listener takes up one entry of the count, so the last page index is one lower.
				if(canvas.page.listener!=null && canvas.page.offset>=canvas.page.getCount()-1) {
					canvas.page.offset=canvas.page.getCount()-2;
					return true;
				}
				if(canvas.page.offset>=canvas.page.getCount()) {
					canvas.page.offset=canvas.page.getCount()-1;
					return true;
				}					
			}
			PageListRenderer.reloadPage(canvas);
			
			canvas.repaint();
			return true;				
		}			
		
	}
}
