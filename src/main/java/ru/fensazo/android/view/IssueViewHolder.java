/*
 * Shows one magazine issue in a RecyclerView row and reports cover taps to the owning
 * IssuesAdapter. The constructor binds the child views with ButterKnife, bind fills them from an
 * IssueObject and its MagazineObject, and setProgress overlays download state. Toggling the
 * favourite box sends a favour or unfavour request and, when unfavouring, asks the adapter to drop
 * the row at once; when the request answers, the shelf fragment on screen is refreshed. unbind
 * should run before the holder is bound again, so the old checkbox listener cannot act for the new
 * issue.
 */
package ru.fensazo.android.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import retrofit2.Call;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.MyShelfFragment;

public class IssueViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.issue_cover_view)
    public ImageProgressView issueCoverView;
    @BindView(R.id.favourite_check_box)
    CheckBox favorite;
    @BindView(R.id.magazin_name_text_view)
    TextView magazineName;
    @BindView(R.id.date_and_number_text_view)
    TextView dateText;
    @BindView(R.id.have_articles_icon)
    ImageView articles;
    @BindView(R.id.read_later_layout)
    View readLaterLayout;
    @BindView(R.id.coming_soon_layout)
    View comingSoonLayout;
    @BindView(R.id.dim_picture_layout)
    View dimLayout;
    @BindView(R.id.free_image_view)
    View freeImageView;
    @BindView(R.id.issue_download_progress)
    CustomProgressBar progressBar;
    private final IssuesListLayout.IssuesAdapter listener;

    public IssueViewHolder(IssuesListLayout.IssuesAdapter listener, View itemView) {
        super(itemView);
        this.listener = listener;
        ButterKnife.bind(this, itemView);
    }

    public void bind(IssueObject issue, MagazineObject magazine, boolean isLargeImage) {
        issueCoverView.setImageURI(isLargeImage ? issue.getLargeImageUrl() : issue.getImageUrl());
        // The checked state is set before the new listener is attached, so this programmatic
        // change does not fire toggleFavorite for the issue being bound.
        favorite.setChecked(issue.in_favorite == 1);
        favorite.setOnCheckedChangeListener((buttonView, isChecked) -> toggleFavorite(issue, buttonView, isChecked));
        articles.setVisibility(issue.has_articles == 1 ? View.VISIBLE : View.GONE);
        magazineName.setText(magazine.name);
        dateText.setText(issue.getShortNumAndDate(magazine));
        SubscriptionInfoResponse.get();
        boolean freeVisible;
        // The free badge needs issue.free == 1 either way. Outside distribution model 2 it also needs
        // a skipped login or no active subscription. Under model 2 it needs token status 0.
        if (FensazoProfileObject.getDistributionModel() != 2) {
            freeVisible = (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) && issue.free == 1;
        } else
            freeVisible = issue.free == 1 && FensazoTokenObject.getStatus() == 0;
        freeImageView.setVisibility(freeVisible ? View.VISIBLE : View.GONE);
        // Each bind starts with the download bar hidden; only setProgress shows it again.
        progressBar.setVisibility(View.GONE);
    }

    private void toggleFavorite(IssueObject issue, CompoundButton buttonView, boolean isChecked) {
        // A user who skipped login is sent to the login dialog and no request is made.
        if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(itemView.getContext());
        } else if (isChecked) {
            FensazoApi.getApi().favorIssue(issue.id, FensazoTokenObject.getInstance().getToken()).enqueue(favoriteCallback);
        } else {
            FensazoApi.getApi().unfavorIssue(issue.id, FensazoTokenObject.getInstance().getToken()).enqueue(favoriteCallback);
            // The row is removed right after the unfavour request is queued, without waiting for
            // its response.
            listener.removeIssue(this);
        }
    }

    EmptyCallback<Integer> favoriteCallback = new EmptyCallback<Integer>() {
        @Override
        public void onResponse(Call call, Response response) {
            super.onResponse(call, response);
            // Assumes the row lives in a FragmentActivity; the fragment in fragments_layout is
            // told to reload only when it is a MyShelfFragment.
            FragmentActivity activity = (FragmentActivity) itemView.getContext();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
            if (fragment instanceof MyShelfFragment)
                ((MyShelfFragment) fragment).update(false);
        }
    };

    public void setProgress(Integer progress) {
        // null hides the bar but leaves dimLayout as it was; -1 shows an indeterminate bar; any
        // other value, for example 45, shows a determinate bar at 45 over the dimmed cover.
        if (progress == null) {
            progressBar.setVisibility(View.GONE);
        } else {
            dimLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (progress == -1) {
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
            }
        }
    }

    public void unbind() {
        // Clearing the listener keeps a later setChecked, such as the one in bind, from running a
        // toggle for the previous issue.
        favorite.setOnCheckedChangeListener(null);
    }

    @OnLongClick(R.id.issue_cover_view)
    boolean longClick() {
        return listener.onLongItemClick(this);
    }

    @OnClick(R.id.issue_cover_view)
    void click() {
        listener.onItemClick(this);
    }
}
