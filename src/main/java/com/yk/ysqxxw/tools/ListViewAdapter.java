/*
 * Turns a list of Mesages into rows of one shared layout. Each row shows or hides sub-views
 * according to the message type ("text", "image", "template" or "mpnews") and, within a type, a
 * count string. Rows are recycled through a ViewHolder kept as the view's tag, so a branch has to
 * reset the visibility of any view it does not use. Images are shown through ImageLoader, or by
 * handing an ImageView to CanvasImageTask after setting its tag to the image value. In "mpnews"
 * rows, clicks are forwarded to ListItemClick with the row, its parent, the position and the
 * clicked view's id.
 */
package com.yk.ysqxxw.tools;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.yk.ysqxxw.R;
import com.yk.ysqxxw.domain.Mesages;

import java.util.List;

public class ListViewAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Stored by reference, so later changes by the caller are what getCount and getView see.
	 */
	private List<Mesages> list;
	private ListItemClick callback;
	
	public ListViewAdapter(Context context, List<Mesages> list,
			ListItemClick callback) {
		super();
		this.context = context;
		this.list = list;
		this.callback = callback;
	}

	@Override
	public int getCount() {
		// Read on every call, so the row count follows the shared list as it changes.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay stable when items are inserted or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Final copies let the anonymous click listeners below capture the parent and the
		// position.
		final ViewGroup viewGroup =parent;
		final int pos=position;
		Mesages msg = list.get(position);
		// A layout is inflated and its sub-views looked up only when no recycled row is offered.
		// Otherwise the cached holder is reused and every view keeps the state the previous row
		// left.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = View.inflate(context, R.layout.message_list_item,
					null);
			
			holder.txt_msg = (LinearLayout) convertView.findViewById(R.id.txt_msg);
			holder.image_msg = (LinearLayout) convertView.findViewById(R.id.image_msg);
			holder.img_rl=(RelativeLayout) convertView.findViewById(R.id.img_rl);
			holder.txt_tv1=(TextView) convertView.findViewById(R.id.txt_tv1);
			holder.txt_tv2=(TextView) convertView.findViewById(R.id.txt_tv2);
			holder.txt_tv3=(TextView) convertView.findViewById(R.id.txt_tv3);
			holder.txt_tv4=(TextView) convertView.findViewById(R.id.txt_tv4);
			holder.txt_tv5=(TextView) convertView.findViewById(R.id.txt_tv5);
			holder.txt_tv6=(TextView) convertView.findViewById(R.id.txt_tv6);
			holder.txt_tv7=(TextView) convertView.findViewById(R.id.txt_tv7);
			holder.txt=(TextView) convertView.findViewById(R.id.txt);
			holder.view6=convertView.findViewById(R.id.view6);
			holder.view7=convertView.findViewById(R.id.view7);
			
			holder.image_tv=(TextView) convertView.findViewById(R.id.image_tv);
			holder.image_iv=(ImageView) convertView.findViewById(R.id.image_iv);
			
			holder.msg_ll1= (LinearLayout) convertView.findViewById(R.id.msg_ll1);
			holder.msg_ll2= (LinearLayout) convertView.findViewById(R.id.msg_ll2);
			holder.msg_tv1=(TextView) convertView.findViewById(R.id.msg_tv1);
			holder.msg_tv2=(TextView) convertView.findViewById(R.id.msg_tv2);
			holder.msg_iv1=(ImageView) convertView.findViewById(R.id.msg_iv1);
			holder.msg_iv2=(ImageView) convertView.findViewById(R.id.msg_iv2);
			
			holder.time=(TextView) convertView.findViewById(R.id.time);
			// The holder is kept on the view so the else branch can skip findViewById on reuse.
			convertView.setTag(holder);
		}
		else {  
            holder = (ViewHolder) convertView.getTag();  
        }
			// The time is set for every type, including types that match none of the branches
			// below.
			holder.time.setText(msg.getTime());//设置消息时间
			/**设置文本*/
			if (msg.getMsgtype().equals("text")) {  
				// A text row shows only the single txt view and hides both the template and image
				// containers.
				holder.image_msg.setVisibility(View.GONE);
				holder.txt_msg.setVisibility(View.GONE);
				holder.txt.setVisibility(View.VISIBLE);
				holder.txt.setText(msg.getName());
				
				
				/**
				 * 设置图片
				 */
			}else if(msg.getMsgtype().equals("image")){
				// An image row shows only the main image. It hides the title, both sub-items and
				// the view6 and view7 separators, which an earlier mpnews row may have made
				// visible.
				holder.image_msg.setVisibility(View.VISIBLE);
				  
				holder.txt_msg.setVisibility(View.GONE);
				holder.txt.setVisibility(View.GONE);
				holder.txt_msg.setVisibility(View.GONE);
				
				holder.msg_ll1.setVisibility(View.GONE);
				holder.msg_ll2.setVisibility(View.GONE);
				holder.image_tv.setVisibility(View.GONE);
				
				holder.view6.setVisibility(View.GONE);
				holder.view7.setVisibility(View.GONE);
				
				holder.image_iv.setTag(msg.getImg());  
				// Clears the listener that an mpnews row may have attached to this same recycled
				// ImageView. Otherwise tapping a plain image would fire the callback.
				holder.image_iv.setOnClickListener(null);
			    new CanvasImageTask().execute(holder.image_iv);//默认加载
				/**
				 * 设置模板
				 */
			}else if(msg.getMsgtype().equals("template")){
				holder.image_msg.setVisibility(View.GONE);
				holder.txt_msg.setVisibility(View.VISIBLE);
				holder.txt.setVisibility(View.GONE);
				// txtcount picks how many text lines are filled. For example, "3" shows txt_tv1 to
				// txt_tv4 (name, body, body1, body2) plus txt_tv6 with body5, and hides txt_tv5
				// and txt_tv7. A count outside "1" to "5" leaves these views as the recycled row
				// had them.
				if(msg.getTxtcount().equals("1")){
					holder.txt_tv1.setVisibility(View.VISIBLE);
					holder.txt_tv2.setVisibility(View.VISIBLE);
					
					holder.txt_tv1.setText(msg.getName());
					holder.txt_tv2.setText(msg.getBody());

					holder.txt_tv3.setVisibility(View.GONE);
					holder.txt_tv4.setVisibility(View.GONE);
					holder.txt_tv5.setVisibility(View.GONE);
					holder.txt_tv7.setVisibility(View.GONE);
					
					// From count 1 to 4, txt_tv6 carries body5 and txt_tv7 stays hidden.
					holder.txt_tv6.setVisibility(View.VISIBLE);
					holder.txt_tv6.setText(msg.getBody5());
					
				}
				if(msg.getTxtcount().equals("2")){
					holder.txt_tv1.setVisibility(View.VISIBLE);
					holder.txt_tv2.setVisibility(View.VISIBLE);
					holder.txt_tv3.setVisibility(View.VISIBLE);
					
					holder.txt_tv1.setText(msg.getName());
					holder.txt_tv2.setText(msg.getBody());
					holder.txt_tv3.setText(msg.getBody1());

					holder.txt_tv4.setVisibility(View.GONE);
					holder.txt_tv5.setVisibility(View.GONE);
					holder.txt_tv7.setVisibility(View.GONE);
					
					holder.txt_tv6.setVisibility(View.VISIBLE);
					holder.txt_tv6.setText(msg.getBody5());
				}
				if(msg.getTxtcount().equals("3")){
					holder.txt_tv1.setVisibility(View.VISIBLE);
					holder.txt_tv2.setVisibility(View.VISIBLE);
					holder.txt_tv3.setVisibility(View.VISIBLE);
					holder.txt_tv4.setVisibility(View.VISIBLE);
					
					holder.txt_tv1.setText(msg.getName());
					holder.txt_tv2.setText(msg.getBody());
					holder.txt_tv3.setText(msg.getBody1());
					holder.txt_tv4.setText(msg.getBody2());

					holder.txt_tv5.setVisibility(View.GONE);
					holder.txt_tv7.setVisibility(View.GONE);
					
					holder.txt_tv6.setVisibility(View.VISIBLE);
					holder.txt_tv6.setText(msg.getBody5());
				}
				if(msg.getTxtcount().equals("4")){
					holder.txt_tv1.setVisibility(View.VISIBLE);
					holder.txt_tv2.setVisibility(View.VISIBLE);
					holder.txt_tv3.setVisibility(View.VISIBLE);
					holder.txt_tv4.setVisibility(View.VISIBLE);
					holder.txt_tv5.setVisibility(View.VISIBLE);
					
					holder.txt_tv1.setText(msg.getName());
					holder.txt_tv2.setText(msg.getBody());
					holder.txt_tv3.setText(msg.getBody1());
					holder.txt_tv4.setText(msg.getBody2());
					holder.txt_tv5.setText(msg.getBody3());
						
					holder.txt_tv6.setText(msg.getBody5());
						
					holder.txt_tv7.setVisibility(View.GONE);
					holder.txt_tv6.setVisibility(View.VISIBLE);
				}
				// Only count "5" shows all seven lines. Here body4 goes in txt_tv6 and body5 moves
				// down to txt_tv7.
				if(msg.getTxtcount().equals("5")){
					holder.txt_tv1.setVisibility(View.VISIBLE);
					holder.txt_tv2.setVisibility(View.VISIBLE);
					holder.txt_tv3.setVisibility(View.VISIBLE);
					holder.txt_tv4.setVisibility(View.VISIBLE);

					holder.txt_tv7.setVisibility(View.VISIBLE);
					holder.txt_tv6.setVisibility(View.VISIBLE);
					holder.txt_tv5.setVisibility(View.VISIBLE);
					
					holder.txt_tv1.setText(msg.getName());
					holder.txt_tv2.setText(msg.getBody());
					holder.txt_tv3.setText(msg.getBody1());
					holder.txt_tv4.setText(msg.getBody2());
					holder.txt_tv5.setText(msg.getBody3());
					holder.txt_tv6.setText(msg.getBody4());
					holder.txt_tv7.setText(msg.getBody5());
				}
			}else if(msg.getMsgtype().equals("mpnews")){
				// An mpnews row is an article card: a main image with title (image_iv, image_tv)
				// plus up to two sub-items (msg_ll1, msg_ll2).
				holder.txt_msg.setVisibility(View.GONE);
				holder.image_msg.setVisibility(View.VISIBLE);
				holder.txt.setVisibility(View.GONE);
				// With one article, ImageLoader displays the image and CanvasImageTask is also
				// started on the same view with the tag set.
				if(msg.getImgcount().equals("1")){
					ImageLoader.getInstance().displayImage(msg.getImg(),holder.image_iv); 
					holder.image_iv.setTag(msg.getImg());  
				    new CanvasImageTask().execute(holder.image_iv);
					holder.image_tv.setText(msg.getTitle());
					
					holder.image_tv.setVisibility(View.VISIBLE);
					holder.msg_ll1.setVisibility(View.GONE);
					holder.msg_ll2.setVisibility(View.GONE);
				}
				// With two articles, only the first sub-item is shown. view6, view7 and the
				// image_iv tag are not set here, so they keep whatever the recycled row had.
				if(msg.getImgcount().equals("2")){
					holder.msg_ll1.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(msg.getImg(),holder.image_iv); 
					holder.image_tv.setText(msg.getTitle());
					holder.image_tv.setVisibility(View.VISIBLE);
					
					ImageLoader.getInstance().displayImage(msg.getImg1(),holder.msg_iv1);
					holder.msg_tv1.setText(msg.getTxt1());
					holder.msg_ll2.setVisibility(View.GONE);
				}
				// With three articles, both sub-items and both separators are shown. Each image
				// goes through CanvasImageTask after its tag is set.
				if(msg.getImgcount().equals("3")){
					holder.msg_ll1.setVisibility(View.VISIBLE);
					holder.msg_ll2.setVisibility(View.VISIBLE);
					holder.view6.setVisibility(View.VISIBLE);
					holder.view7.setVisibility(View.VISIBLE);
					
					holder.image_tv.setVisibility(View.VISIBLE);
					holder.image_iv.setTag(msg.getImg());  
				    new CanvasImageTask().execute(holder.image_iv);
					holder.image_tv.setText(msg.getTitle());
					
					holder.msg_iv1.setTag(msg.getImg1());
					 new CanvasImageTask().execute(holder.msg_iv1);
					holder.msg_tv1.setText(msg.getTxt1());
					
					holder.msg_iv2.setTag(msg.getImg2());
					 new CanvasImageTask().execute(holder.msg_iv2);
					holder.msg_tv2.setText(msg.getTxt2());
				}
				
				// The row view is captured so the callback receives the whole row, not just the
				// clicked child.
				final View view=convertView;
				
				// The clicked view's layout id is passed as the last argument, so the callback can
				// tell the first sub-item, the second sub-item and the main image apart.
				final int one= holder.msg_ll1.getId();
				holder.msg_ll1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.onClick(view,viewGroup,pos,one);
					}
				});
				
				final int two= holder.msg_ll2.getId();
				holder.msg_ll2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.onClick(view,viewGroup,pos,two);
					}
				});
				
				// This listener stays on the recycled image_iv until an image row clears it.
				final int three= holder.image_iv.getId();
				holder.image_iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.onClick(view,viewGroup,pos,three);
					}
				});
			}
		return convertView;
	}
	
	/**
	 * Caches the row's sub-views. The same holder serves every message type, so all fields are
	 * filled once at inflation.
	 */
	static class ViewHolder {
		LinearLayout txt_msg;
		LinearLayout  image_msg;
		RelativeLayout img_rl;
		TextView txt_tv1;
		TextView txt_tv2;
		TextView txt_tv3;
		TextView txt_tv4;
		TextView txt_tv5;
		TextView txt_tv6;
		TextView txt_tv7;
		TextView txt;
		
		/**
		 * Separators made visible only by the three-article mpnews case and hidden by image rows.
		 */
		View view6, view7;
		
		TextView image_tv;
		ImageView image_iv;
		
		LinearLayout msg_ll1;
		LinearLayout msg_ll2;
		TextView msg_tv1;
		TextView msg_tv2;
		ImageView msg_iv1;
		ImageView msg_iv2;
		
		TextView time;
	}
	
	/**
	 * Implemented by the list's owner to receive mpnews clicks: the row view, its parent, the
	 * position and the id of the clicked part.
	 */
	public interface ListItemClick {
		public void onClick(View view, View viewGroup, int position, int id);
	}

}
