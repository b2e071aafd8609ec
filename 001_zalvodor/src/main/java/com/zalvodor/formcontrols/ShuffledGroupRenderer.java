package com.zalvodor.formcontrols;

import com.zalvodor.app.ui.MainCanvas;
import com.zalvodor.app.ui.PageListRenderer;
import com.zalvodor.core.tags.AlertMessage;
import com.zalvodor.core.tags.Page;
import com.zalvodor.core.tags.image.BaseItemHandler;
import com.zalvodor.m.tags.handlers.ItemRenderer;
import com.zalvodor.core.tags.node.Element;
import com.zalvodor.core.tags.node.ElementHost;
import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.m.util.ArrayUtils;
import com.zalvodor.m.util.ByteCodec;
import com.zalvodor.m.util.IntHolder;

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
public class ShuffledGroupRenderer extends BaseItemHandler {
	public static int typeId = 309;
	public static int gap = 2;

	/**
	 * Coordinates are made relative to the container, since the hit test compares them with the
	 * child bounds.
	 */
	public boolean onPointerPressed(Element selector,int x,int y,MainCanvas canvas,int down){
		ContainerItem container=(ContainerItem) selector;
		x=x-(container.positionX+container.bounds[0]);
		y=y-(container.positionY+container.bounds[1]);
		// find the group that was hit
		for(int i=0;i<container.children.length;i++){
			Element s=container.children[i][0];
			ItemRenderer r=s.renderer;
			if(x>=r.getMinX(s) && x<=r.getMaxX(s) && y>=r.getMinY(s) && y<=r.getMaxY(s)){
				// select only this one
				for(int n=0;n<container.children.length;n++){
					container.children[n][0].selected=false;
				}
				// focusIndex stores the raw group index here. Key handling maps it through order,
				// so after shuffling a tap and later key moves may address different groups.
				container.focusIndex=i;
				int[] navigation=KeyCodes.navigationKeys;
				// A tap acts like pressing the select key on the group's first element.
				return r.onKeyPressed(s,navigation[0],canvas);
			}
		}
		return false;
	}

	public boolean onKeyPressed(Element selector,int keyCode,MainCanvas canvas){
		ContainerItem container=(ContainerItem) selector;
		int[] navigation=KeyCodes.navigationKeys;
		if(keyCode==navigation[1]){
			// focusIndex is a position in display order, and indexAt turns it into the child
			// index.
			container.children[indexAt(container.focusIndex, container)][0].selected=false;
			container.focusIndex--;
			if(container.focusIndex<0){
				container.focusIndex=0;
				return false;
			}
			else if(container.bounds[1]+container.children[indexAt(container.focusIndex, container)][0].renderer.getMinY(container.children[indexAt(container.focusIndex, container)][0])+container.positionY<PageListRenderer.contentTop){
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
			else if(container.bounds[1]+container.children[indexAt(container.focusIndex, container)][0].renderer.getMaxY(container.children[indexAt(container.focusIndex, container)][0])+container.positionY>PageListRenderer.contentTop+PageListRenderer.contentHeight){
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
			return ((Element)container.children[indexAt(container.focusIndex, container)][0]).renderer.onKeyPressed(container.children[indexAt(container.focusIndex, container)][0],keyCode,canvas);
		}
		return false;
	}

	/**
	 * This returns the child index whose slot in order equals the given position. The result is -1
	 * when order does not contain it.
	 */
	private int indexAt(int index,ContainerItem container){
		return ArrayUtils.indexOf(container.order, index);
	}

	public void paint(Element selector,Graphics g,int xoffset,int yoffset,MainCanvas canvas){
		ContainerItem container=(ContainerItem) selector;
		int starty=yoffset+container.bounds[1];
		int ystep=0;
		int actheight=0;
		int startx=xoffset+container.bounds[0];
		Element[][] elements=container.children;
		//keep the focused group selected
		if(container.selected){
			container.children[indexAt(container.focusIndex, container)][0].selected=true;
		}
		else{
			// An unselected container resets focus to the first group unless the focus is on the
			// last one.
			if(container.focusIndex<container.children.length-1)container.focusIndex=0;
		}
		for(int i=0;i<elements.length;i++){
			int row=indexAt(i, container);
			for(int n=0;n<elements[row].length;n++){
				Element s=elements[row][n];
				if(s==null)continue;
				ItemRenderer renderer=s.renderer;
				// Each group is shifted so that its first element starts at the running height,
				// and the other elements keep their offsets relative to it. With a group height of
				// 30 and gap 2, the second group starts at 32.
				if(n==0) ystep=renderer.getMinY(s);//first
				renderer.setMinY(s,renderer.getMinY(s)-ystep+actheight);
				if(n==elements[row].length-1)actheight+=(container.groupHeights[row]+gap);//last
				renderer.render(s,g,startx,starty,canvas);
			}
		}
	}

	protected void paintOverlay(Element s,Graphics g,int x,int y){
	}

	public ElementHost getItemAt(Element selector,IntHolder y,int index){
		ContainerItem container=(ContainerItem) selector;
		if(y!=null)y.value=indexAt(index, container);
		return (ElementHost)container.children[indexAt(index, container)][0];
	}

	public int getGroupCount(Element selector){
		ContainerItem container=(ContainerItem) selector;
		return container.children.length;
	}

	public byte[] serialize(Element s){
		ContainerItem container=(ContainerItem) s;
		ByteArrayOutputStream bo=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(bo);
		ByteCodec.writeIntArray(container.bounds,dos);
		ByteCodec.writeInt(container.children.length, dos);
		for(int i=0;i<container.children.length;i++){
			ByteCodec.writeInt(container.children[i].length, dos);
			for(int n=0;n<container.children[i].length;n++){				
				int typeid=-1;
				byte[] data=null;
				Element e=container.children[i][n];
				if(e!=null && e.renderer!=null){
					typeid=e.renderer.getTypeId();
					data=e.renderer.serialize(container.children[i][n]);
				}
				ByteCodec.writeInt(typeid,dos);
				// No payload is written for null slots. Deserialize skips reading when the type id
				// is negative, which keeps the stream aligned.
				if(data!=null) ByteCodec.writeBytes(data,dos);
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
				children[i][n]=AlertMessage.forType(typeid).deserialize(ByteCodec.readBytes(dis),page);
			}
		}
		return new ContainerItem(bounds,children,this);
	}

	public int getTypeId(){
		return typeId;
	}

	/**
	 * builds the shuffled order unless one is stored already
	 */
	public void onEnter(Element selector,MainCanvas canvas){
		ContainerItem container=(ContainerItem) selector;
		// The key combines the page offset with the group count, so containers on the same page
		// with equal group counts share one stored order.
		int[] o=(int[])canvas.engine.getValue(canvas.engine.offset+"qcons"+container.children.length);
		boolean neworder=true;
		if(o!=null&&o.length>0){
			container.order=o;
			neworder=false;
		}
		Random random=new Random();
		String num;
		int tmp;
		if(neworder)container.order=new int[container.children.length];
		container.groupHeights=new int[container.children.length];
		for(int i=0;i<container.order.length;i++){
			if(neworder)container.order[i]=-1;
			// The group height runs from the first element's top to the last element's bottom. It
			// needs a non-null last element in every group.
			container.groupHeights[i]=container.children[i][container.children[i].length-1].renderer.getMaxY(container.children[i][container.children[i].length-1])-container.children[i][0].renderer.getMinY(container.children[i][0]);
			container.children[i][0].renderer.onEnter(container.children[i][0],canvas);
		}
		if(neworder){
			for(int i=0;i<container.order.length;i++){
				num=""+i;
				// The seed takes the first two digits of a random number. A value above the group
				// count drops to its first digit.
				num=""+Math.abs(random.nextInt());
				if(num.length()>2)num=num.substring(0,2);
				tmp=Integer.parseInt(num);
				if(tmp>container.order.length)tmp=Integer.parseInt(num.substring(0,1));
				// The search steps down from the seed, wrapping around, to the nearest index not
				// used yet. Slots still at -1 never collide, so each index 0..n-1 is taken exactly
				// once.
				while(ArrayUtils.indexOf(container.order, tmp)>=0 || tmp>=container.order.length){
					tmp--;
					if(tmp<0)tmp=container.order.length-1;
				}
				container.order[i]=tmp;
			}
			// The order is stored so that later visits show the same arrangement.
			canvas.engine.putValue(canvas.engine.offset+"qcons"+container.children.length,(Object)container.order);
		}
	}

	public void layout(Element selector,MainCanvas canvas){
		ContainerItem container=(ContainerItem) selector;
		for(int i=0;i<container.order.length;i++){
			container.children[i][0].renderer.layout(container.children[i][0],canvas);
		}
	}
}
