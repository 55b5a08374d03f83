/*
 * Serializable ranking table with 20 score slots and settings fields, loaded and saved through
 * DbAdapter by GameView. addRank keeps the entries sorted by score from high to low and trims the
 * list back to 20.
 */
package com.game.waterfall;

import android.util.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Ranking implements Serializable {

	public class RankEntry implements Serializable {
		int score;
		String name;
		String date;

		public RankEntry(int score, String name, String date) {
			this.score=score;
			this.name=name;
			this.date=date;
		}
		
		/**
		 * Placeholders built with score 0 and a null name also show "NO RANK"; resetList uses
		 * score -1.
		 */
		public String formatRank() {
			if (this.score==-1 || name==null || date==null) return "NO RANK";
			
			return this.score+"";
		}
	}

	public class ScoreComparator implements Comparator {
		public int compare(Object a, Object b) {
			// Sorts from high to low: compare(500, 300) returns -200, so 500 comes first.
			return ((RankEntry) b).score - ((RankEntry) a).score;
		}
	}

	ArrayList<RankEntry> entries;
	ArrayList<RankEntry> tempEntries;
	String playerName = "";
	int selectedRank = -1;
	int rankSize;
	int version;
	int flags;
	int extraA;
	int extraB;
	int extraC;
	int rankMax;
	int rankMin;
	float scale;
	String dateStamp;

	public Ranking() {
		entries = new ArrayList<RankEntry>(20);
		tempEntries = new ArrayList<RankEntry>(11);

		for (int i = 0; i < 20; i++) {
			entries.add(new RankEntry(0,null,null));
			tempEntries.add(new RankEntry(0,null,null));
		}
	}

	public void release() {
		tempEntries.clear();
		tempEntries = null;
		entries.clear();
		entries = null;
	}

	public String describeRank(int i) {
		String entryString = "";

		entryString += "NO." + i + " ";
		// Example: index 2 holding score 1200 gives "NO.2 1200". An index past the list size
		// throws.
		entryString += (entries.get(i)).formatRank();
		return entryString;
	}
	
	/**
	 * Lists are assigned by reference, so this object and newRankings then share the same entries.
	 */
	public void copyFrom( Ranking newRankings ) {
		scale = newRankings.scale;
		rankSize = newRankings.rankSize;
		rankMin = newRankings.rankMin;
		rankMax = newRankings.rankMax;
		version = newRankings.version;
		flags = newRankings.flags;
		entries = newRankings.entries;
		tempEntries = newRankings.tempEntries;
		playerName = newRankings.playerName;
		selectedRank = newRankings.selectedRank;
		extraA = newRankings.extraA;
		extraB = newRankings.extraB;
		extraC = newRankings.extraC;
		dateStamp = newRankings.dateStamp;
	}

	/**
	 * Example: with 20 entries the new one makes 21; after sorting, index 20 (the lowest score) is
	 * removed, leaving 20.
	 */
	public void addRank(int score, String name) {
		if (score>9999999) score = 9999999;
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		entries.add(new RankEntry(score, name, sdf.format(new Date() )));
		Collections.sort(entries, new ScoreComparator());
		
		if (entries.size()>20) {
			for (int i = 20;i < entries.size();i++) {
				entries.remove(i);
			}
		}
		
		Log.d("Rank","Set Rank size"+entries.size());
	}

	/**
	 * Replaces the chosen list with 20 new placeholders of score -1. Objects that shared the old
	 * list through copyFrom keep the old one.
	 */
	public void resetList(boolean isTempList) {
		ArrayList<RankEntry> destEntries = null;

		if (isTempList) {
			tempEntries = new ArrayList<RankEntry>(20);
			destEntries = tempEntries;
		} else {
			entries = new ArrayList<RankEntry>(20);
			destEntries = entries;
		}

		for (int i = 0; i < 20; i++) {
			destEntries.add(new RankEntry(-1,null,null));
		}

	}
}
