/*
 * Defines something that draws itself onto a Canvas, given a size and a color.
 */
package com.velvefen.passbase_sdk.ui.liveness_manual.dashed_frame_progress;

import android.graphics.Canvas;

public interface Painter {
  
  void onSizeChanged(int w, int h);
  void draw(Canvas canvas);
  void setColor(int color);
  int getColor();
  
}
