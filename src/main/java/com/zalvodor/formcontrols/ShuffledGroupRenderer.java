/*
 * Shows a set of element groups in a shuffled order that stays fixed for the page. Each
 * children[i] is one group, and its first element stands for the group in focus, events and
 * attach/detach. order[i] holds the display position of group i, and indexAt inverts that, turning
 * a position back into a group index. onEnter builds the order, or reuses the one stored on the
 * page, and measures each group's height. paint then stacks the groups in display order, and keys
 * move focusIndex, a display position, inside the visible content area.
 */
package com.zalvodor.formcontrols;

import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.m.layout.PageLoader;
import com.zalvodor.core.tags.Page;
import com.zalvodor.gui.render.RectHandler;
import com.zalvodor.gui.render.ElementRenderer;
import com.zalvodor.elements.Element;
import com.zalvodor.elements.Linked;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.util.ArrayUtils;
import com.zalvodor.serial.ByteCodec;
import com.zalvodor.core.util.IntHolder;
import com.zalvodor.cache.ui.CellGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Renders groups of elements in a shuffled order. The order is created once
 * and stored on the page, later visits reuse the stored order.
 */
public class ShuffledGroupRenderer extends RectHandler {
	public static int typeId = 309;
	public static int gap = 2;
	public boolean onPointerEvent(Element selector,int x,int y,MainCanvas canvas,int down){ return onPointerPressed(selector,x,y,canvas,down); }
	public boolean onKey(Element selector,int keyCode,MainCanvas canvas){ return onKeyPressed(selector,keyCode,canvas); }
	protected void drawFrame(Element s,Graphics g,int x,int y){ paintOverlay(s,g,x,y); }
	public void onAttach(Element selector,MainCanvas canvas){ onEnter(selector,canvas); }
	public void onDetach(Element selector,MainCanvas canvas){ onLeave(selector,canvas); }

	public boolean onPointerPressed(Element selector,int x,int y,MainCanvas canvas,int down){
		CellGroup container=(CellGroup) selector;
		// Converts the tap to container-relative coordinates, which the children's bounds use.
		x=x-(container.originX+container.sizes[0]);
		y=y-(container.originY+container.sizes[1]);
		// find the group that was hit
		for(int i=0;i<container.children.length;i++){
			Element s=container.children[i][0];
			ElementRenderer r=s.owner;
			if(x>=r.getLeft(s) && x<=r.getRight(s) && y>=r.getTop(s) && y<=r.getBottom(s)){
				// select only this one
				for(int n=0;n<container.children.length;n++){
					container.children[n][0].selected=false;
				}
				// focusIndex is a display position, as key handling maps it through order, so the
				// tapped group's index is turned into its position.
				container.focusIndex=container.order[i];
				int[] navigation=KeyCodes.codes;
				// Selecting a group works by sending it the fire key, as a keypress would.
				return r.onKeyPressed(s,navigation[0],canvas);
			}
		}
		return false;
	}

	public boolean onKeyPressed(Element selector,int keyCode,MainCanvas canvas){
		CellGroup container=(CellGroup) selector;
		int[] navigation=KeyCodes.codes;
		// Moving up deselects the current group first. Going past the first position, or onto a
		// group whose top is above the content area, undoes the move and returns false, leaving
		// the key to the caller.
		if(keyCode==navigation[1]){
			container.children[indexAt(container.focusIndex, container)][0].selected=false;
			container.focusIndex--;
			if(container.focusIndex<0){
				container.focusIndex=0;
				return false;
			}
			else if(container.sizes[1]+container.children[indexAt(container.focusIndex, container)][0].owner.getTop(container.children[indexAt(container.focusIndex, container)][0])+container.originY<PageListRenderer.contentTop){
				container.focusIndex++;
				return false;
			}
			else{
				container.children[indexAt(container.focusIndex, container)][0].selected=true;
				canvas.repaint();
				return true;
			}
		}
		else if(keyCode==navigation[2]){
			container.children[indexAt(container.focusIndex, container)][0].selected=false;
			container.focusIndex++;
			if(container.focusIndex>=container.children.length){
				container.focusIndex--;
				return false;
			}
			else if(container.sizes[1]+container.children[indexAt(container.focusIndex, container)][0].owner.getBottom(container.children[indexAt(container.focusIndex, container)][0])+container.originY>PageListRenderer.contentTop+PageListRenderer.contentHeight){
				container.focusIndex--;
				return false;
			}
			else{
				container.children[indexAt(container.focusIndex, container)][0].selected=true;
				canvas.repaint();
				return true;				
			}
		}
		else if(keyCode==navigation[0] && container.focusIndex>=0){
			// Fire is forwarded to the focused group's first element.
			return container.children[indexAt(container.focusIndex, container)][0].owner.onKey(container.children[indexAt(container.focusIndex, container)][0],keyCode,canvas);
		}
		return false;
	}

	private int indexAt(int index,CellGroup container){
		// A linear search for the group whose display position equals index; it returns whatever
		// ArrayUtils.indexOf gives for a missing value.
		return ArrayUtils.indexOf(container.order, index);
	}

	public void paint(Element selector,Graphics g,int xoffset,int yoffset,MainCanvas canvas){
		CellGroup container=(CellGroup) selector;
		int starty=yoffset+container.sizes[1];
		int firstMinY=0;
		int runningHeight=0;
		int startx=xoffset+container.sizes[0];
		Element[][] elements=container.children;
		//keep the focused group selected
		if(container.selected){
			container.children[indexAt(container.focusIndex, container)][0].selected=true;
		}
		else{
			if(container.focusIndex<container.children.length-1)container.focusIndex=0;
		}
		for(int i=0;i<elements.length;i++){
			// Groups are drawn in display order, so row is the group shown at position i.
			int row=indexAt(i, container);
			for(int n=0;n<elements[row].length;n++){
				Element s=elements[row][n];
				if(s==null)continue;
				ElementRenderer renderer=s.owner;
				if(n==0) firstMinY=renderer.getTop(s);//first
				// Each element's top is rewritten relative to its group's first element, plus the
				// height of the groups already stacked. Example: tops 40 and 55 become 0 and 15.
				// With a group height of 30 and a gap of 2, the next group starts at 32.
				renderer.setTop(s,renderer.getTop(s)-firstMinY+runningHeight);
				if(n==elements[row].length-1)runningHeight+=(container.groupHeights[row]+gap);//last
				renderer.render(s,g,startx,starty,canvas);
			}
		}
	}

	/**
	 * Overrides drawFrame with nothing, so the container draws no frame of its own.
	 */
	protected void paintOverlay(Element s,Graphics g,int x,int y){
	}

	public Linked getItemAt(Element selector,IntHolder childIndex,int index){
		CellGroup container=(CellGroup) selector;
		if(childIndex!=null)childIndex.value=indexAt(index, container);
		// Returns the first element of the group at display position index and writes that group's
		// index into childIndex when one is given.
		return (Linked)container.children[indexAt(index, container)][0];
	}

	public int getGroupCount(Element selector){
		CellGroup container=(CellGroup) selector;
		return container.children.length;
	}

	public byte[] serialize(Element s){
		CellGroup container=(CellGroup) s;
		ByteArrayOutputStream bo=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(bo);
		ByteCodec.writeIntArray(container.sizes,dos);
		ByteCodec.writeInt(container.children.length, dos);
		for(int i=0;i<container.children.length;i++){
			ByteCodec.writeInt(container.children[i].length, dos);
			for(int n=0;n<container.children[i].length;n++){				
				// A null or ownerless slot is written as type -1 with no payload, and deserialize
				// then leaves that slot null.
				int typeid=-1;
				byte[] data=null;
				Element e=container.children[i][n];
				if(e!=null && e.owner!=null){
					typeid=e.owner.getTypeId();
					data=e.owner.serialize(container.children[i][n]);
				}
				ByteCodec.writeInt(typeid,dos);
				if(data!=null) ByteCodec.writeByteArray(data,dos);
			}
		}
		return bo.toByteArray();
	}

	public Element deserialize(byte[] data,Page page){
		ByteArrayInputStream bi=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bi);
		
		int[] bounds=ByteCodec.readIntArray(dis);
		Element[][] children=new Element[ByteCodec.readInt(dis)][];
		for(int i=0;i<children.length;i++){
			children[i]=new Element[ByteCodec.readInt(dis)];
			for(int n=0;n<children[i].length;n++){
				int typeid=ByteCodec.readInt(dis);
				if(typeid<0)continue;
				// Each child's type id picks the handler that rebuilds it from its own byte block.
				children[i][n]=PageLoader.findHandler(typeid).deserialize(ByteCodec.readByteArray(dis),page);
			}
		}
		return new CellGroup(bounds,children,this);
	}

	public int getTypeId(){
		return typeId;
	}

	/**
	 * builds the shuffled order unless one is stored already
	 */
	public void onEnter(Element selector,MainCanvas canvas){
		CellGroup container=(CellGroup) selector;
		// The key includes the group count, so containers of different sizes at the same page
		// offset keep separate orders.
		int[] storedOrder=(int[])canvas.page.getValue(canvas.page.offset+"qcons"+container.children.length);
		boolean newOrder=true;
		if(storedOrder!=null&&storedOrder.length>0){
			container.order=storedOrder;
			newOrder=false;
		}
		Random random=new Random();
		String digits;
		int candidate;
		if(newOrder)container.order=new int[container.children.length];
		container.groupHeights=new int[container.children.length];
		for(int i=0;i<container.order.length;i++){
			// New slots start at -1 so that no real position reads as already taken during the
			// shuffle.
			if(newOrder)container.order[i]=-1;
			// Group height is the bottom of the group's last element minus the top of its first,
			// measured before paint rewrites the tops.
			container.groupHeights[i]=container.children[i][container.children[i].length-1].owner.getBottom(container.children[i][container.children[i].length-1])-container.children[i][0].owner.getTop(container.children[i][0]);
			container.children[i][0].owner.onAttach(container.children[i][0],canvas);
		}
		if(newOrder){
			for(int i=0;i<container.order.length;i++){
				digits=""+i;
				// A candidate comes from the first two digits of a random number. If that exceeds
				// the group count, only the first digit is used. The loop then steps down,
				// wrapping below 0 to the last position, until it finds a free, in-range position.
				// Example: 4 groups and 7312 give 73, then 7, then 6, 5 and 4, landing on 3.
				digits=""+Math.abs(random.nextInt());
				if(digits.length()>2)digits=digits.substring(0,2);
				candidate=Integer.parseInt(digits);
				if(candidate>container.order.length)candidate=Integer.parseInt(digits.substring(0,1));
				while(ArrayUtils.indexOf(container.order, candidate)>=0 || candidate>=container.order.length){
					candidate--;
					if(candidate<0)candidate=container.order.length-1;
				}
				container.order[i]=candidate;
			}
			// The finished order is stored on the page so that later visits reuse it.
			canvas.page.putValue(canvas.page.offset+"qcons"+container.children.length,container.order);
		}
	}

	public void onLeave(Element selector,MainCanvas canvas){
		CellGroup container=(CellGroup) selector;
		// order has one entry per group, so each group's first element is detached.
		for(int i=0;i<container.order.length;i++){
			container.children[i][0].owner.onDetach(container.children[i][0],canvas);
		}
	}
}
