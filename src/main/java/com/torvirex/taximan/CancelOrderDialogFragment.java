/*
 * Supplies the title, question and message text that its base outbound-message dialog asks for.
 */
package com.torvirex.taximan;

import com.torvirex.taximan.db.data.models.Session;

/**
 * Asks the dispatch to cancel the driver's current order.
 */
public class CancelOrderDialogFragment extends NewOutboundMessageDialogFragment {

    @Override
    protected int getTitleRes() {
        return R.string.scr_cancel_order;
    }

    @Override
    protected int getQuestionRes() {
        return R.string.scr_cancel_order_question;
    }

    @Override
    protected String getMessageText() {
        Session session = Application.getInstance().getSession();
        // With no session, the order id is an empty string, so the message text is still built.
        String orderId = session == null ? "" : session.getString("order_id");
        return Application.getInstance().getString(R.string.scr_cancel_order_text, orderId);
    }
}
