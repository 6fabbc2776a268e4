package com.torvirex.taximan;

import android.os.Bundle;

/**
 * The list of messages. It opens with its title only.
 */
public class ListOfMessagesActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class styles this title.
        setTitle(R.string.scr_title_list_of_messages);
        super.onCreate(savedInstanceState);
    }
}
