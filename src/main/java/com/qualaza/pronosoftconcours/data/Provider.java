package com.qualaza.pronosoftconcours.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One partner site (bookmaker, poker room, turf) with its bonus, rating, description and the
 * lists of its strong and weak points. image and noteImage are drawable names.
 */
public class Provider {

	public enum ProviderType {
		BOOKMAKERS, POKER, TURF_PMU
	}

	private ProviderType type;
	private float bonus;
	private float note;
	private String link;
	private String description;
	private String name;
	private String image;
	private String noteImage;
	private List<String> pros = new ArrayList<String>();
	private List<String> cons = new ArrayList<String>();

	public Provider(ProviderType type) {
		this.type = type;
	}

	public void setBonus(float bonus) {
		this.bonus = bonus;
	}

	public void setNote(float note) {
		this.note = note;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setNoteImage(String noteImage) {
		this.noteImage = noteImage;
	}

	public void addPro(String pro) {
		pros.add(pro);
	}

	public void addCon(String con) {
		cons.add(con);
	}
}
