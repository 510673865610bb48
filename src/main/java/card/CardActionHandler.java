/*
 * Declares the card host's operations: attaching a view, showing or removing cards from data
 * strings, binding view actions, anchoring error popups, and sending JSON events.
 */
package card;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

import app.common.AppException;

public interface CardActionHandler {
    void attachView(View emptyView);
    void showCard(String actionCardData);

    void removeCard(String actionCardData);
    void bindAction(String actionCardData, ViewActionCallback viewActionCallback);
    void showPopup(Context context, String anchorId, View contentView, AppException exception);
    void sendEvent(String eventAction, JSONObject eventData);
}
