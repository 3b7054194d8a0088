package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * swapAdapter with true also removes and recycles the views already laid out, not only the
 * adapter.
 */
public class DetachingRecyclerView extends RecyclerView {
  public DetachingRecyclerView(Context context) {
    super(context);
  }
  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Drop the adapter so its view holders are released once the view leaves the window
    swapAdapter(null, true);
  }
}
