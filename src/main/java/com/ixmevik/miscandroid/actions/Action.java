/*
 * Carries an action value of any type together with a Bundle of data as a Parcelable, so both can
 * be put into an Intent or a Bundle. CREATOR rebuilds an instance through the private Parcel
 * constructor, which reads the fields back in the same order writeToParcel wrote them.
 */
package com.ixmevik.miscandroid.actions;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Action<ACTIONTYPE> implements Parcelable {

	private ACTIONTYPE action;
	private Bundle data;

	public ACTIONTYPE getAction() {
		return action;
	}

	public Bundle getData() {
		return data;
	}

	public Action(ACTIONTYPE action, Bundle data) {
		this.action = action;
		this.data = data;
	}

	public void setAction(ACTIONTYPE action) {
		this.action = action;
	}

	public void setData(Bundle data) {
		this.data = data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(data);
		// writeValue only accepts types Parcel knows, such as a String, a boxed number, a
		// Parcelable or a Serializable, so the action type must be one of those.
		dest.writeValue(action);
	}

	public static final Parcelable.Creator<? extends Action<?>> CREATOR = new Parcelable.Creator<Action<?>>() {
		public Action<?> createFromParcel(Parcel in) {
			return new Action<>(in);
		}

		public Action<?>[] newArray(int size) {
			return new Action[size];
		}
	};

	@SuppressWarnings("unchecked")
	private Action(Parcel in) {
		data = in.readBundle();
		// The bundle must be read before the value because it was written first. The cast is
		// unchecked, so a mismatched type only fails where the action is used.
		action = (ACTIONTYPE) in.readValue(null);
	}
}
