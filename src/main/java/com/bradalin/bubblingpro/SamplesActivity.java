package com.bradalin.bubblingpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Shows the bundled sample photos, the drawables sample1, sample2, ...; a tap finishes with the
 * zero-based index of the tapped one in the extra "result".
 */
public class SamplesActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int imageid;
        // getIdentifier returns 0 for a missing name, so the list stops at the first gap. With
        // sample1, sample2 and sample4, only two show.
        for (int i = 0; (imageid = getResources().getIdentifier("sample" + (i + 1), "drawable", getPackageName())) != 0; i++) {
            ImageView sample = new ImageView(this);
            sample.setImageResource(imageid);
            // The tag is zero-based, while the drawable names start at 1.
            sample.setTag(i);
            sample.setOnClickListener(this);
            // Height 0 with weight 1 gives every sample an equal share of the screen.
            layout.addView(sample, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        setContentView(layout);
    }

    @Override
    public void onClick(View view) {
        setResult(RESULT_OK, new Intent().putExtra("result", (int) view.getTag()));
        finish();
    }
}
