/*
 * Keeps any frame animation shown by this image view running only while the view is visible and
 * its window has focus. Each override that changes visibility, window focus, the background or the
 * image first lets the base class apply the change, then calls updateAnimationsState, which starts
 * or stops both the image drawable and the background if they are AnimationDrawables.
 */
package valrarix.photospherewp_free;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AnimatedImageView extends ImageView {

	public AnimatedImageView(Context context) {
		super(context);
	}
	
	public AnimatedImageView(Context context, AttributeSet attribSet) {
		super(context, attribSet);
	}
	
	public AnimatedImageView(Context context, AttributeSet attribSet,
			int defStyle) {
		super(context, attribSet, defStyle);
	}

	@Override
	protected void onVisibilityChanged(
			View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		updateAnimationsState();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		updateAnimationsState();		
	}
	
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
		
		updateAnimationsState();
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		
		updateAnimationsState();
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		
		updateAnimationsState();
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		
		updateAnimationsState();
	}

	protected void updateAnimationsState() {
		// Both conditions must hold, so a VISIBLE view in an unfocused window stops its
		// animations, as does a focused window whose view is INVISIBLE or GONE.
		boolean start = (getVisibility() == View.VISIBLE) && hasWindowFocus();
		
		updateAnimationState(getDrawable(), start);
		updateAnimationState(getBackground(), start);
	}
	
	protected void updateAnimationState(Drawable drawable, boolean start) {
		// Any other drawable, including null, is left untouched.
		if(drawable instanceof AnimationDrawable) {
			AnimationDrawable anim = (AnimationDrawable)drawable;
			if(start) {
				anim.start();
			} else {
				anim.stop();
			}
		}
	}

}
