/*
 * Wires the four sharing and mail buttons of the game over screen to the activity's share methods.
 * bind finds each button by id in the source, and fails with the given description if it is
 * missing. It then gives each button a click listener that calls one method on the target. unbind
 * has nothing to undo because no view is kept on the target.
 */
package com.syreno.guessmovie;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class GameOverActivity$$ViewBinder<T extends GameOverActivity> implements ButterKnife.ViewBinder<T> {

    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.button_vk, "method 'shareOnVk'");
        // ButterKnife's debouncing listener ignores clicks that arrive right after one it has
        // handled, so a quick double tap starts only one share.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.shareOnVk();
            }
        });
        view = finder.findRequiredView(source, R.id.button_fb, "method 'shareOnFacebook'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.shareOnFacebook();
            }
        });
        view = finder.findRequiredView(source, R.id.button_tw, "method 'shareOnTwitter'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.shareOnTwitter();
            }
        });
        view = finder.findRequiredView(source, R.id.button_mail, "method 'postMail'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.postMail();
            }
        });
    }

    @Override public void unbind(T target) {
    }
}
