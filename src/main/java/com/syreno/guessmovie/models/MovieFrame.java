/*
 * Models one quiz frame: an image name, a table of answer options parsed from JSON, and mutable
 * flags for the frame's loading, display and answer state. The constructor reads the image name,
 * resets every flag, then fills respOptions with one row per response option. Plain getters and
 * setters expose this state to other code. Equality and hashing use only imageName, so two frames
 * with the same image compare equal whatever their flags.
 */
package com.syreno.guessmovie.models;

import com.syreno.guessmovie.app.Constants;
import com.syreno.guessmovie.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.Serializable;

public class MovieFrame implements Serializable{
	private static final long serialVersionUID = 989763957234661645L;
	String imageName = "";
	/**
	 * Each row is {name, year, "1" or "0"}, where the third column marks the correct answer. The
	 * table stays null if the JSON has no response-options array.
	 */
	String respOptions[][] = null;
	boolean isLoaded = false;
	boolean isLoading = false;
	boolean isShowing = false;
	boolean fileNotFound = false;
	boolean correctAnswer = false;
	int failedCounter = 0;
	long answerTime = 0;

	public MovieFrame(String js_string) {
		imageName = JsonUtils.getStringFromJson(js_string, Constants.KEY_IMAGE_NAME);
		isLoaded = false;
		isLoading = false;
		isShowing = false;
		fileNotFound = false;
		correctAnswer = false;
		failedCounter = 0;
		answerTime = 0;
		
		try {
			JSONArray resp_options = ((JSONObject) new JSONTokener(js_string)
					.nextValue()).getJSONArray(Constants.KEY_RESPONSE_OPTIONS);
			// The table is sized before the loop runs. If reading a name or year throws, the outer
			// catch stops the loop, so earlier rows stay filled and the later rows keep null
			// entries.
			respOptions = new String[resp_options.length()][3];
			for (int i = 0; i < resp_options.length(); i++) {
				respOptions[i][0] = JsonUtils.getStringFromJson(
						resp_options.getJSONObject(i).toString(), Constants.KEY_NAME); 
				respOptions[i][1] = JsonUtils.getStringFromJson(
						resp_options.getJSONObject(i).toString(), Constants.KEY_YEAR);
				// Any exception while reading the correct-answer flag is swallowed. That row's
				// third column is left null, and the loop moves on to the next option.
				try {
					if (JsonUtils.getStringFromJson(
							resp_options.getJSONObject(i).toString(), Constants.KEY_CORRECT_ANSWER).equals("1")) {
						respOptions[i][2] = "1";
					}  else {
						respOptions[i][2] = "0";
					}
				} catch (Exception e) {
				}
			} 
		} catch (JSONException e) {
			// do nothing
		}
	}
	public boolean isCorrectAnswer() {
		return correctAnswer;
	}
	public void setCorrectAnswer(boolean correctAnswer) {
		this.correctAnswer = correctAnswer;
	}
	public long getAnswerTime() {
		return answerTime;
	}
	/**
	 * The first call, made while answerTime is 0, stores the negated value, and each later call
	 * adds to the total. For example, setAnswerTime(1000) then setAnswerTime(4500) leaves 3500.
	 * Zero acts as the unset marker, so if the total ever returns to exactly 0, the next call
	 * negates again.
	 */
	public void setAnswerTime(long aTime) {
		if (answerTime == 0) {
			answerTime = -aTime;
		} else {
			answerTime += aTime;
		}
	}
	public int getFailedCounter() {
		return failedCounter;
	}
	public void setFailedCounter(int failedCounter) {
		this.failedCounter = failedCounter;
	}
	public boolean isFileNotFound() {
		return fileNotFound;
	}
	public void setFileNotFound(boolean fileNotFound) {
		this.fileNotFound = fileNotFound;
	}
	public boolean isShowing() {
		return isShowing;
	}
	public void setShowing(boolean isShowing) {
		this.isShowing = isShowing;
	}
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imagePath) {
		this.imageName = imagePath;
	}
	public String[][] getRespOptions() {
		return respOptions;
	}
	public boolean isLoaded() {
		return isLoaded;
	}
	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}
	public boolean isLoading() {
		return isLoading;
	}
	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	/**
	 * Hashes only imageName, matching equals, so that equal frames get the same hash code.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((imageName == null) ? 0 : imageName.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MovieFrame other = (MovieFrame) obj;
		if (imageName == null) {
			if (other.imageName != null)
				return false;
		} else if (!imageName.equals(other.imageName))
			return false;
		return true;
	}

	
}
