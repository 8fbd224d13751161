/*
 * One GIF frame, its bitmap and delay, chained to the following frame through nextFrame as a
 * linked list.
 */
package com.syrarel.leiapp.view.gif;

import android.graphics.Bitmap;

public class GifFrame {  
    
    //帧图片
    public  Bitmap image;  
    //每帧间隔时间
    public int delay;  
    //构造函数
    public GifFrame(Bitmap im, int del) {  
         image = im;  
        delay = del;  
    }  
    
    //下一帧
    public  GifFrame nextFrame = null;  
}
