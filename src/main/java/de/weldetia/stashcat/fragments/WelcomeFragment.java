package de.weldetia.stashcat.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.base.BaseFragment;

/**
 * First screen while nobody is logged in; its button leads to the {@link LoginFragment}.
 */
public class WelcomeFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The login screen goes on top and this one stays added (hidden): StartActivity routes again
        // on every resume and shows the welcome screen anew when it finds no WelcomeFragment.
        view.findViewById(R.id.bn_welcome_login).setOnClickListener(v -> {
            LoginFragment login = new LoginFragment();
            getFragmentManager().beginTransaction()
                    .hide(this)
                    .add(R.id.container, login, login.getScreenName())
                    .addToBackStack(screenTag)
                    .commit();
        });
    }
}
