/*
 * Hosts the forum browsing stack. It places the first ForumBrowseFragment for the module into its
 * frame, and nested levels later replace it through this fragment's child manager. onCreateView
 * reads moduleId from the "ModuleId" argument before onActivityCreated posts the work that uses
 * it. onResume registers a ForumBrowseCallback with MainActivity.
 */
package app.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.best.daily.devotional.R;

import app.core.callback.ForumBrowseCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Defer adding the browse fragment to the message queue
            final Handler handler = new Handler();
            // Posted with zero delay, the transaction runs on a later pass of the message loop,
            // after the current lifecycle call returns.
            handler.postDelayed(new Runnable() {

                public void run() {
                    // Ensure that activity is still attached
                    if (isAdded() == false) return;

                    // The child manager restores its fragments after recreation, so the tag check
                    // stops a second root level being stacked on top.
                    if (getChildFragmentManager()
                            .findFragmentByTag("ForumBrowseFragment") == null) {
                        Fragment newFragment = new ForumBrowseFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("ModuleId", moduleId);
                        newFragment.setArguments(bundle);
                        // A retained instance keeps its fields, including loadTask, across
                        // configuration changes; onActivityCreated there reuses them.
                        newFragment.setRetainInstance(true);

                        FragmentTransaction transaction = getChildFragmentManager()
                                .beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame,
                                newFragment, "ForumBrowseFragment");
                        transaction
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Get bundle arguments
        Bundle bundle = getArguments();
        // Requires a "ModuleId" argument; it is passed on unchanged to the first browse level.
        moduleId = bundle.getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container,
                false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Set menu visibility
            this.setMenuVisibility(true);

            // Initialize callback
            MainActivity mainActivity = (MainActivity) getActivity();
            // Re-registered on each resume so MainActivity's callback points at this fragment.
            mainActivity.setFragmentCallback(new ForumBrowseCallback(
                    mainActivity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
