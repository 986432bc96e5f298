/*
 * Shows one full-screen help card whose title, description, tip and image are chosen by the
 * FRAGMENT_KEY argument, as set by HowToManager.showHowToFragment when it adds the card to the
 * full-screen container. Tapping the close button or the background hides MainActivity's
 * full-screen container and pops the back-stack entry the fragment was added with.
 */
package prompts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obnomex.app.MainActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseFragment;

import de.inFrankenNews.news.R;

public class HowToFragment extends BaseFragment implements View.OnClickListener{

    private ImageView closeButton;

    private TextView titleView;
    private TextView descriptionView;
    private TextView tippView;
    private ImageView imageView;

    /**
     * Card key taken from the arguments. It must be set, because the switch in onCreateView throws
     * a NullPointerException on a null string.
     */
    private String fragmentKey;

    private ViewGroup backgroundView;

    /**
     * Hiding the container and popping the back stack happen together; the cast requires the
     * current activity to be a MainActivity.
     */
    @Override
    public void onClick(View v) {
        if (v == closeButton || v == backgroundView) {
            ((MainActivity) App.getInstance().getCurrentActivity()).hideFullScreenContainer();
            App.getInstance().getCurrentActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            fragmentKey = getArguments().getString("FRAGMENT_KEY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_how_to, container, false);

        titleView = view.findViewById(R.id.how_to_title);
        descriptionView = view.findViewById(R.id.how_to_description);
        tippView = view.findViewById(R.id.how_to_tipp);
        imageView = view.findViewById(R.id.how_to_image);

        closeButton = view.findViewById(R.id.how_to_close_button);
        closeButton.setOnClickListener(this);

        // The background view is optional in the layout; when it is absent, only the close button
        // dismisses the card.
        backgroundView = view.findViewById(R.id.how_to_background);
        if (backgroundView != null) {
            backgroundView.setOnClickListener(this);
        }

        // A key with no case leaves the views as the layout inflated them. FONTSIZE_CHANGE_ARTICLE
        // needs no case because HowToManager shows the FONTSIZE_CHANGE_MENU card for it.
        switch (fragmentKey) {

            case "SWIPE":
                titleView.setText(getResources().getString(R.string.how_to_swipe));
                descriptionView.setText(getResources().getString(R.string.how_to_swipe_description));
                tippView.setText(getResources().getString(R.string.how_to_swipe_tipp));
                // Glide loads with the application context, so the request is not tied to this
                // fragment's lifecycle.
                Glide.with(App.getInstance()).load(R.drawable.how_to_swipe).into(imageView);
                break;

            case "SORTING_OF_RESSORTS":
                titleView.setText(getResources().getString(R.string.how_to_sorting_of_ressorts));
                descriptionView.setText(getResources().getString(R.string.how_to_sorting_of_ressorts_description));
                tippView.setText(getResources().getString(R.string.how_to_sorting_of_ressorts_tipp));
                Glide.with(App.getInstance()).load(R.drawable.how_to_sorting_of_ressorts).into(imageView);
                break;

            case "FONTSIZE_CHANGE_MENU":
                titleView.setText(getResources().getString(R.string.how_to_fontsize_change));
                descriptionView.setText(getResources().getString(R.string.how_to_fontsize_change_description));
                tippView.setText(getResources().getString(R.string.how_to_fontsize_change_tipp));
                Glide.with(App.getInstance()).load(R.drawable.how_to_fontsize_change).into(imageView);
                break;

            case "MENU_AND_REGIONEN":
                titleView.setText(getResources().getString(R.string.how_to_menu_and_regionen));
                descriptionView.setText(getResources().getString(R.string.how_to_menu_and_regionen_description));
                tippView.setText(getResources().getString(R.string.how_to_menu_and_regionen_tipp));
                Glide.with(App.getInstance()).load(R.drawable.how_to_menu_and_regionen).into(imageView);
                break;

            case "ENTDECKEN":
                titleView.setText(getResources().getString(R.string.how_to_entdecken));
                descriptionView.setText(getResources().getString(R.string.how_to_entdecken_description));
                // This card has no tip, so any text the layout gives the tip view is cleared.
                tippView.setText("");
                Glide.with(App.getInstance()).load(R.drawable.how_to_entdecken).into(imageView);
                break;
        }

        return view;
    }
}
