// Stand-in for the ranking client of the game's maker. Its score server is not rebuilt here:
// TYPE 0 (view) only closes again, and TYPE 1 (submit) answers RESULT_OK with the NICK, UID
// and TID it was sent.
package com.gh.jranking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RankActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent sent = getIntent();
        if (sent.getIntExtra("TYPE", 0) == 1) {
            Intent answer = new Intent();
            answer.putExtra("NICK", sent.getStringExtra("NICK"));
            answer.putExtra("UID", sent.getIntExtra("UID", -1));
            answer.putExtra("TID", sent.getIntExtra("TID", 0));
            setResult(RESULT_OK, answer);
        }
        finish();
    }
}
