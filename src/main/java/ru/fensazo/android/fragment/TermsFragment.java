/*
 * Displays terms text fetched from the web API and rendered as HTML. onViewCreated reports the
 * screen view to analytics. Only when hosted by MainActivity or LoginActivity does it request the
 * terms for the device language. A successful body is rendered into termsText, and an error shows
 * its message there instead. The back button hands off to the activity's back handling.
 */
package ru.fensazo.android.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import java.util.Locale;

import okhttp3.ResponseBody;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.view.CustomTextView;

public class TermsFragment extends BaseFragment {

    @BindView(R.id.terms_text_view)
    CustomTextView termsText;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_offerscreen);
        if (getActivity() instanceof MainActivity || getActivity() instanceof LoginActivity) {
            // The language is the first two characters of the default locale's language,
            // lowercased; for example a Russian locale requests "ru".
            enqueue(FensazoApi.getWeb().getTerms(Locale.getDefault().getLanguage().substring(0, 2).toLowerCase()),
                    new FragmentResponseCallback(this) {
                        @Override
                        public void onSuccess(Object response) {
                            setTermsText((ResponseBody) response);
                        }

                        public void setTermsText(ResponseBody body) {
                            // body.string() reads the whole response. Any failure while reading or
                            // converting is printed and leaves the text unchanged.
                            try {
                                termsText.setText(Html.fromHtml(body.string()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            // On error the message passed to the callback becomes the visible text
                            // in place of the terms.
                            termsText.setText(msg);
                        }

                    });
        }
    }

    @OnClick(R.id.back_button)
    void onBackClick() {
        // The on-screen back button behaves exactly like the system back key.
        getActivity().onBackPressed();
    }


    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_terms;
    }
}
