/*
 * Rescales a view tree laid out for a reference width so it fits the real screen width, handling
 * each view and then recursing into ViewGroup children. Padding, layout size, margins, background
 * bounds and, if asked, text size are multiplied by screenWidth / baseWidth and by a per-axis
 * ratio. Horizontal values use Ratio_w and vertical ones Ratio_H, but both axes share the
 * width-based factor.
 */
package b00li.util;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Scale {
    //缩放自适应,支持递归缩放
    //把自适应间距,文字,背景缩放放到这里
    //ScaleToFit
    public static void scaleToFit(float screenWidth, float baseWidth, float Ratio_w, float Ratio_H,
                                  View view,
                                  boolean bScaleWidth,
                                  boolean bScaleHeight,
                                  boolean bScaleText) {
        // Only values above 1 are scaled, so 0, 1 and the negative MATCH_PARENT and WRAP_CONTENT
        // constants pass through unchanged; with baseWidth 1280, screenWidth 1920 and Ratio_w 1, a
        // padding of 20 becomes round(20 / 1280 * 1920) = 30.
        int nPaddLeft = view.getPaddingLeft();
        if (nPaddLeft > 1 && bScaleWidth)
            nPaddLeft = Math.round(nPaddLeft / baseWidth * screenWidth * Ratio_w);

        int nPaddRight = view.getPaddingRight();
        if (nPaddRight > 1 && bScaleWidth)
            nPaddRight = Math.round(nPaddRight / baseWidth * screenWidth * Ratio_w);

        int nPaddTop = view.getPaddingTop();
        if (nPaddTop > 1 && bScaleHeight)
            nPaddTop = Math.round(nPaddTop / baseWidth * screenWidth * Ratio_H);

        int nPaddBottom = view.getPaddingBottom();
        if (nPaddBottom > 1 && bScaleHeight)
            nPaddBottom = Math.round(nPaddBottom / baseWidth * screenWidth * Ratio_H);

        view.setPadding(nPaddLeft, nPaddTop, nPaddRight, nPaddBottom);

        Drawable drawable = view.getBackground();
        if (null != drawable)
        {
            // Background bounds are scaled on both axes whatever the flags say; the Rect from
            // getBounds is edited and then set back.
            Rect rect = drawable.getBounds();
            rect.left = Math.round(rect.left / baseWidth * screenWidth * Ratio_w);
            rect.right = Math.round(rect.right / baseWidth * screenWidth * Ratio_w);
            rect.top = Math.round(rect.top / baseWidth * screenWidth * Ratio_H);
            rect.bottom = Math.round(rect.bottom / baseWidth * screenWidth * Ratio_H);
            drawable.setBounds(rect);
        }

        // Changes are written into the view's existing params object, and a view with no params
        // keeps its size, margins and text size.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params != null) {
            if (params.width > 1 && bScaleWidth)
                params.width = Math.round(params.width / baseWidth * screenWidth * Ratio_w);

            if (params.height > 1 && bScaleHeight)
                params.height = Math.round(params.height / baseWidth * screenWidth * Ratio_H);

            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)params;
                if (margin.topMargin > 1 && bScaleHeight)
                    margin.topMargin = Math.round(margin.topMargin / baseWidth * screenWidth * Ratio_H);

                if (margin.bottomMargin > 1 && bScaleHeight)
                    margin.bottomMargin = Math.round(margin.bottomMargin / baseWidth * screenWidth * Ratio_H);

                if (margin.leftMargin > 1 && bScaleWidth) {
                    margin.leftMargin = Math.round(margin.leftMargin / baseWidth * screenWidth * Ratio_w);
                }

                if (margin.rightMargin > 1 && bScaleWidth)
                    margin.rightMargin = Math.round(margin.rightMargin / baseWidth * screenWidth * Ratio_w);
            }

            //每次调用都会在当前字号上叠加缩放
            if (bScaleText && (view instanceof TextView)) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ((TextView) view).getTextSize() / baseWidth * screenWidth * Ratio_w);
            }
        }
        // Every call scales the whole subtree once, so calling it twice on the same tree applies
        // the factor twice.
        if (view instanceof ViewGroup)
        {
            ViewGroup tempViewGrouper = (ViewGroup)view;
            for (int i = 0; i < tempViewGrouper.getChildCount(); i++)
                scaleToFit(screenWidth, baseWidth, Ratio_w, Ratio_H, tempViewGrouper.getChildAt(i), bScaleWidth, bScaleHeight, bScaleText);
        }
    }
}
