/*
 * Shows a video description passed in the launching intent and offers one button per video host
 * found in its "link" extra, hiding the other buttons. The extra is split into per-host URLs kept
 * in three fields, which the click handlers later pass to openLink to open outside the app; a
 * missing link shows a toast and closes the screen at once.
 */
package beltenor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.main.BaseSupermarketActivity;

import ir.adinapp.supermarket.old.R;

public class ActivityWatchVideo extends BaseSupermarketActivity {
	String aparatLink;
	String instagramLink;
	String youtubeLink;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		title = this.getString(R.string.education_movie);

		TextView txtDescription = this.findViewById(R.id.txt);
		txtDescription.setText(getIntent().getStringExtra("description"));

		String link = getIntent().getStringExtra("link");

		View viewInistagram = this.findViewById(R.id.viewInistagram);
		View viewYoutube = this.findViewById(R.id.viewYoutube);
		View viewAparat = this.findViewById(R.id.viewAparat);

		if (link != null) {
			// Several links may be packed into one extra separated by '#', e.g.
			// "youtube.com/a#aparat.com/b" fills youtubeLink and aparatLink; a later piece
			// matching the same host substring overwrites an earlier one.
			if (link.contains("#")) {
				String[] split = link.split("#");
				for (String item : split) {
					if (item != null) {
						if (item.contains("instagram"))
							instagramLink = item;

						if (item.contains("youtube"))
							youtubeLink = item;

						if (item.contains("aparat"))
							aparatLink = item;

					}
				}

			} else {
				if (link.contains("instagram"))
					instagramLink = link;

				if (link.contains("youtube"))
					youtubeLink = link;

				if (link.contains("aparat"))
					aparatLink = link;

			}

			// Buttons whose host never matched are removed from the layout, so only hosts with a
			// stored link can be clicked.
			if (instagramLink == null)
				viewInistagram.setVisibility(View.GONE);

			if (youtubeLink == null)
				viewYoutube.setVisibility(View.GONE);

			if (aparatLink == null)
				viewAparat.setVisibility(View.GONE);

			viewInistagram.setOnClickListener(v -> onInstagramClick(v));
			viewYoutube.setOnClickListener(v -> onYoutubeClick(v));
			viewAparat.setOnClickListener(v -> onAparatClick(v));

		} else {
			AppUtils.showToastRes(R.string.link_not_found);
			finish();
		}
	}

	private void onAparatClick(View v) {
		openLink(aparatLink);
	}

	private void onInstagramClick(View v) {
		openLink(instagramLink);
	}

	private void onYoutubeClick(View v) {
		openLink(youtubeLink);
	}

	void openLink(String link) {
		if (!link.startsWith("http://") && !link.startsWith("https://"))
			link = "http://" + link;

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			startActivity(intent);

		} catch (Exception e) {
			AppUtils.showToastRes(R.string.no_application_found_to_open_web);
		}
	}
}
