/*
 * Reads every line of the bundled asset pandawords.txt into a list when constructed, shuffles the
 * list, and then returns one randomly chosen line on each getWords call. If the asset can't be
 * opened or read, the list keeps whatever lines were read before the failure, possibly none.
 */
package com.zenneno.ktc.pandachecknow;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PandaWords {

    private List<String> mWords = null;
    private Random mRand = new Random();

    public PandaWords(Context context) {
        loadWords(context);
    }

    private void loadWords(Context context) {
        mWords = new ArrayList<>();

        InputStream is = null;
        BufferedReader br = null;

        try {
            is = context.getAssets().open("pandawords.txt");
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                mWords.add(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(is != null) is.close();
                if(br != null) br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Collections.shuffle(mWords);
    }


    public String getWords() {

        // An empty list, for example when the asset is missing, yields an empty string here,
        // because nextInt(0) would throw.
        if(mWords == null || mWords.size() == 0) {
            return "";
        }

        int r = mRand.nextInt(mWords.size());
        return mWords.get(r);
    }

}
