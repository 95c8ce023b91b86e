/*
 * Base fragment that owns a Handler. A MSG_PRESENT message sent to that handler calls the
 * fragment's present() hook on the handler's thread. Subclasses override present(), which does
 * nothing here.
 */
package com.evnoza.greetingcard.fragments;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class BaseFragment extends Fragment
{
    public static class Presenter extends Handler
    {
        public static final int MSG_PRESENT = 1;

        /**
         * Held weakly so a queued message does not keep a destroyed fragment alive; once the
         * reference is cleared, handleMessage does nothing.
         */
        private final WeakReference<BaseFragment> mFragment;

        public Presenter(BaseFragment fragment)
        {
            mFragment = new WeakReference<BaseFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            BaseFragment fragment = mFragment.get();
            if (fragment != null)
            {
                switch (msg.what)
                {
                    case MSG_PRESENT:
                        fragment.present();
                        break;
                }
            }
        }
    }

    private Presenter presenter;

    public Presenter getPresenter()
    {
        return presenter;
    }

    public BaseFragment()
    {
        presenter = new Presenter(this);
    }

    public void present()
    {

    }
}
