/*
 * Turns play, pause and stop into media or back key events sent on the UI thread of an activity.
 * The activity is held only through a weak reference, so this adapter does not keep it alive. Each
 * command then also goes down the adapter chain through the VZBAdapter superclass, so a base
 * adapter receives it whether or not a key was sent. Keys are sent only after setActivity has been
 * called, and removeActivity turns that off again.
 */
package tv.belsario.screen.api.adapter;

import android.app.Activity;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

/**
 * VZBAdapter that supports PhysicalRemote commands using KeyEvent
 */
public class PhysicalRemoteAdapter extends VZBAdapter {
    
    private WeakReference<Activity> activityRef;
    
    public PhysicalRemoteAdapter() {
        super();
    }
    
    public PhysicalRemoteAdapter(VZBBaseAdapter base) {
        super(base);
    }
    
    public void setActivity(Activity activity) {
        // Clearing the previous reference first leaves no weak reference still pointing at the old
        // activity.
        removeActivity();
        activityRef = new WeakReference<Activity>(activity);
    }
    
    /**
     * Clears the referent but keeps the field set, so later commands see get() return null and
     * only forward down the chain.
     */
    public void removeActivity() {
        if (null != activityRef) {
            activityRef.clear();
        }
    }
    
    @Override
    public void play() {
        // With no activity, or one already collected, the key event is skipped and the call still
        // goes down the chain.
        if ((null == activityRef) || (null == activityRef.get())) {
            super.play();
            return;
        }
        
        activityRef.get().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // Play and pause send the same toggle key, so the effect depends on the player's
                // current state rather than on which command was called. Only a key-down is sent,
                // while stop sends down and then up.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                // The activity is read again inside the runnable; if it was removed or collected
                // by then, no key is sent.
                Activity activity = activityRef.get();
                if (null != activity) {
                    activity.dispatchKeyEvent(event);
                }
            } 
            
        });
        
        // The chain is called right after the runnable is queued, so a base adapter may see the
        // command before the key event reaches the activity.
        super.play();

    }

    @Override
    public void pause() {
        if ((null == activityRef) || (null == activityRef.get())) {
            super.pause();
            return;
        }

        activityRef.get().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                Activity activity = activityRef.get();
                if (null != activity) {
                    activity.dispatchKeyEvent(event);
                }
            } 
            
        });
        
        super.pause();

    }

    @Override
    public void stop() {
        if ((null == activityRef) || (null == activityRef.get())) {
            super.stop();
            return;
        }

        activityRef.get().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Activity activity = activityRef.get();
                if (null == activity) {
                    return;
                }
                // Stop is sent as a full back press, down then up, which the activity handles as
                // it would the back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                activity.dispatchKeyEvent(event);
                event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                activity.dispatchKeyEvent(event);
            }
            
        });
        
        super.stop();
    }

}
