/*
 * Shows a swipeable strip of promotional banners, with a page indicator row below it and a
 * progress spinner while they load. init builds the three child views in code and links the
 * indicator to the pager's page changes; setPromos then either installs a PromoPagerAdapter or
 * hides the whole view when there is nothing to show. The adapter picks a layout per promo type,
 * loads a darkened banner image and sets a click that opens the matching issue, article, category
 * or web link. The click handlers cast the context to BaseActivity, so the view must live in one.
 */
package ru.fensazo.android.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ApiPromoObject;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.util.AndroidUtils;

public class PromoView extends RelativeLayout {
    private CustomProgressBar progressBar;
    private CirclesLayout circles;
    private ViewPager pager;

    public PromoView(Context context) {
        super(context);
        init();
    }

    public PromoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PromoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        setGravity(Gravity.CENTER);

        progressBar = new CustomProgressBar(getContext());
        // The spinner is a fixed 60 dp square centred in the view.
        LayoutParams pLp = new LayoutParams(AndroidUtils.dpToPx(60), AndroidUtils.dpToPx(60));
        pLp.addRule(CENTER_IN_PARENT, TRUE);
        progressBar.setLayoutParams(pLp);
        addView(progressBar);

        pager = new ViewPager(getContext());
        // The pager needs an id because the indicator row is placed with a BELOW rule that refers
        // to it.
        pager.setId(R.id.pager);
        addView(pager);

        int pad = AndroidUtils.dpToPx(2);
        circles = new CirclesLayout(getContext());
        LayoutParams cLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cLp.addRule(CENTER_HORIZONTAL);
        cLp.addRule(BELOW, R.id.pager);
        cLp.topMargin = pad;
        circles.setLayoutParams(cLp);
        circles.setPadding(pad, pad, pad, pad);
        addView(circles);

        // Registered as a page change listener, the indicator follows each swipe.
        pager.addOnPageChangeListener(circles);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is 20 dp more than the size in the height spec, leaving room for the
        // indicator row under the pager; the spec modes are not consulted, so both sizes come
        // straight from the specs.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec) + AndroidUtils.dpToPx(20));
    }

    public void setProgress(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPromos(List<ApiPromoObject> promos) {
        // The spinner is hidden on every call, including the empty case where the whole view is
        // then hidden.
        setProgress(false);
        if (promos != null && promos.size() != 0) {
            PromoPagerAdapter adapter = new PromoPagerAdapter(promos);
            pager.setAdapter(adapter);
            // Replaces the pager's layout params with full width and wrapped height; the new
            // params carry no RelativeLayout rules.
            pager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            circles.setSource(adapter);
        } else {
            setVisibility(GONE);
        }
    }

    public class PromoPagerAdapter extends InfinitePagerAdapter {
        private final List<ApiPromoObject> promos;

        PromoPagerAdapter(List<ApiPromoObject> promos) {
            this.promos = promos;
        }


        @Override
        protected int getLayout(int position) {
            // Unknown types map to layout 0; issue and magazine promos share one layout, and url
            // promos use a plain image layout.
            switch (promos.get(position).type) {
                case "issue":
                    return R.layout.item_promo_issue;
                case "article":
                    return R.layout.item_promo_article;
                case "url":
                    return R.layout.item_promo_image;
                case "magazine":
                    return R.layout.item_promo_issue;
                case "category":
                    return R.layout.item_promo_category;
                default:
                    return 0;
            }
        }

        @Override
        protected void bind(View v, int position) {
            ApiPromoObject promo = promos.get(position);

            ImageProgressView imageView = (ImageProgressView) v.findViewById(R.id.promo_image_view);
            // The image is requested with width and height 0, and only a successful load is acted
            // on; a failed load leaves the view as it is.
            imageView.setImageURI(promo.getImageUrl(), 0, 0,
                    new DownloadManager.Callback() {

                        @Override
                        public void onSuccess(Object drawable) {
                            applyColorFilter((Drawable) drawable);
                        }

                        @Override
                        public void onError(Throwable t) {

                        }

                        // darkens the loaded image
                        public void applyColorFilter(Drawable drawable) {
                            // LightingColorFilter multiplies each colour channel by 0xA0/0xFF,
                            // about 63%, and adds nothing.
                            drawable.setColorFilter(new LightingColorFilter(0xA0A0A0, 0));
                        }
                    }
            );

            // Types not listed fall through with only the image bound and no click handler.
            switch (promo.type) {
                case "issue":
                    bindMagazineOrIssue(v, promo, true);
                    break;
                case "magazine":
                    bindMagazineOrIssue(v, promo, false);
                    break;
                case "article":
                    bindArticle(v, promo);
                    break;
                case "url":
                    bindUrl(v, promo);
                    break;
                case "category":
                    bindCategory(v, promo);
                    break;
                default:
                    break;
            }
        }

        private void bindMagazineOrIssue(View v, ApiPromoObject promo, boolean isIssue) {
            ((TextView) v.findViewById(R.id.title_text_view)).setText(isIssue ? promo.magazineName : promo.name);
            ((TextView) v.findViewById(R.id.description_text_view)).setText(promo.bannerDescription);

            String date = "";
            // The number and date line is built only when both are present; for example number 12
            // gives "12 | " followed by getNumAndDate's text.
            if (promo.issueDate != null && promo.issueNumber != null) {
                date = promo.issueNumber + " | " + IssueObject.getNumAndDate("", promo.issueDate, null, 0);
            }

            // Magazine promos never show the line; issue promos hide it when no date could be
            // built.
            if (!isIssue || date.isEmpty()) {
                v.findViewById(R.id.date_and_number_text_view).setVisibility(GONE);
            } else {
                ((TextView) v.findViewById(R.id.date_and_number_text_view)).setText(date);
            }

            v.setOnClickListener(view -> showIssueFromPromo(isIssue, promo, view));
        }

        private void showIssueFromPromo(boolean isIssue, ApiPromoObject promo, View v) {
            BaseActivity activity = ((BaseActivity) getContext());
            // An issue promo opens its own id, while a magazine promo opens the issue named by
            // issueId.
            if (isIssue)
                MainActivity.showIssue(promo.id, activity);
            else
                MainActivity.showIssue(promo.issueId, activity);
        }

        private void bindArticle(View v, ApiPromoObject promo) {
            ((TextView) v.findViewById(R.id.description_text_view)).setText(promo.bannerDescription);

            CategoryObject category = null;
            if (promo.magazineCategoryId != null && promo.magazineCategoryId.size() > 0) {
                // Only the first category id is looked up; when none is given or findById finds
                // none, the category label is hidden.
                category = CategoryObject.findById(promo.magazineCategoryId.get(0));
            }

            if (category != null) {
                ((TextView) v.findViewById(R.id.category_text_view)).setText(category.name);
            } else {
                v.findViewById(R.id.category_text_view).setVisibility(GONE);
            }

            v.setOnClickListener(view -> openArticle(promo, view));

            // The article row puts the magazine name in one view and " | date" in the next, or
            // nothing when the date text is empty.
            String date = IssueObject.getNumAndDate("", promo.issueDate, null, 0);

            ((TextView) v.findViewById(R.id.date_and_number_text_view)).setText(promo.magazineName);
            ((TextView) v.findViewById(R.id.date)).setText(date.isEmpty() ? "" : " | " + date);
        }

        private void openArticle(ApiPromoObject promo, View v) {
            BaseActivity activity = ((BaseActivity) getContext());
            // The progress indicator is shown before MainActivity.showArticle is asked for the
            // article by its id and issueId.
            activity.showProgress();
            MainActivity.showArticle(promo.id, promo.issueId, activity);
        }


        private void bindUrl(View v, ApiPromoObject promo) {
            v.setOnClickListener(view -> openUrl(promo, view));
        }

        private void openUrl(ApiPromoObject promo, View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(promo.url));
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), R.string.browser_not_found, Toast.LENGTH_SHORT).show();
            }
        }

        private void bindCategory(View v, ApiPromoObject promo) {
            ((TextView) v.findViewById(R.id.description_text_view)).setText(promo.bannerDescription);
            v.setOnClickListener(view -> openCategory(promo, view));
        }

        private void openCategory(ApiPromoObject promo, View v) {
            BaseActivity activity = ((BaseActivity) getContext());
            MainActivity.showCategory(promo.id, activity);
        }

        @Override
        public int getActualCount() {
            // Reports the number of distinct promos.
            return promos.size();
        }
    }
}
