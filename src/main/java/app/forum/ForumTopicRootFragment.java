/*
 * A container fragment that inflates a frame and, only once, places a ForumTopicFragment in it as
 * a child, handing on a copy of its own arguments. On every resume it registers a
 * ForumBrowseCallback with the host MainActivity, so the activity's Back first asks that callback.
 * The host must be a MainActivity, or the cast fails.
 */
package app.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.best.daily.devotional.R;

import app.core.callback.ForumBrowseCallback;

/**
 * Hosts a topic list of MainActivity's bottom bar in R.id.forum_topic_root_frame; the forums and
 * topics opened from it stack in this fragment's child back stack. Its arguments are the topic
 * list's.
 */
public class ForumTopicRootFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a recreation the child manager restores the tagged list itself, so a new one is
        // added only when the tag is missing.
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Fragment topicFragment = new ForumTopicFragment();
            // A copy, so the child holds its own Bundle instead of sharing the root's.
            topicFragment.setArguments(new Bundle(getArguments()));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, topicFragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        // Registered on every resume, because MainActivity.openSection clears the callback each
        // time it replaces a section.
        mainActivity.setFragmentCallback(new ForumBrowseCallback(mainActivity, this));
    }
}
