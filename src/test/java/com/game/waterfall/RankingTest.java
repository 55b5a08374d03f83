/*
 * Checks Ranking's ordering, capping and empty entries, and its round trip through DbAdapter,
 * including a stored row that holds another kind of object.
 */
package com.game.waterfall;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    @Test
    public void addRankKeepsTheTwentyHighestFirst() {
        Ranking ranking = new Ranking();
        for (int i = 1; i <= 21; i++) {
            ranking.addRank(i * 10, "LV" + i);
        }
        ranking.addRank(5, "lowest");
        ranking.addRank(20000000, "capped");
        assertEquals(20, ranking.entries.size());
        assertEquals(9999999, ranking.entries.get(0).score);
        assertEquals(210, ranking.entries.get(1).score);
        assertEquals("LV21", ranking.entries.get(1).name);
        assertEquals(30, ranking.entries.get(19).score);
    }

    @Test
    public void formatRankSaysNoRankForEmptyOrIncompleteEntries() {
        Ranking ranking = new Ranking();
        // An entry formats as NO RANK when its score is -1 or when its name or date is null;
        // otherwise it shows the score.
        assertEquals("NO RANK", ranking.new RankEntry(-1, "LV1", "2026-01-01").formatRank());
        assertEquals("NO RANK", ranking.new RankEntry(50, null, "2026-01-01").formatRank());
        assertEquals("NO RANK", ranking.new RankEntry(50, "LV1", null).formatRank());
        assertEquals("50", ranking.new RankEntry(50, "LV1", "2026-01-01").formatRank());
        ranking.addRank(70, "LV2");
        // describeRank puts NO. and the index in front. Entry 1 is still an empty one after a
        // single addRank.
        assertEquals("NO.0 70", ranking.describeRank(0));
        assertEquals("NO.1 NO RANK", ranking.describeRank(1));
    }

    @Test
    public void rankingSurvivesSaveAndLoadAndABadRowLoadsEmptyLists() throws Exception {
        // The database is opened under its own name, ranktest.
        DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication(), "ranktest").open();
        Ranking ranking = new Ranking();
        ranking.addRank(700, "LV3");
        ranking.playerName = "Ann";
        ranking.rankMax = 0;
        db.save(ranking);
        ranking.addRank(900, "LV4");
        // The second save replaces the single row, so load reads 1 row with 900 above 700.
        db.save(ranking);
        Ranking loaded = new Ranking();
        assertEquals(1, db.load(loaded));
        assertEquals(900, loaded.entries.get(0).score);
        assertEquals("LV3", loaded.entries.get(1).name);
        assertEquals("Ann", loaded.playerName);
        assertEquals(0, loaded.rankMax);

        // A serialized String is written over the bindata column of every row in the data table.
        // load then returns 0 and fills 20 empty entries with score -1, in both entries and
        // tempEntries.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject("not a ranking");
        }
        ContentValues row = new ContentValues();
        row.put("bindata", bytes.toByteArray());
        db.db.update("data", row, null, null);
        Ranking rebuilt = new Ranking();
        assertEquals(0, db.load(rebuilt));
        assertEquals(20, rebuilt.entries.size());
        assertEquals(-1, rebuilt.entries.get(0).score);
        assertEquals(-1, rebuilt.tempEntries.get(19).score);
        db.close();
    }
}
