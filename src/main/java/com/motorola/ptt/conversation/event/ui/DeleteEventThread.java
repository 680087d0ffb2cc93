/*
 * Background thread that deletes the newest conversation event of a transfer bubble's list item
 * through ConversationEventDAO, using the application context given at construction.
 */
package com.motorola.ptt.conversation.event.ui;

import android.content.Context;

import com.motorola.ptt.conversation.ConversationEventDAO;

class DeleteEventThread extends Thread {

  private final Context appContext;

  private final TransferBubbleView bubble;

  DeleteEventThread(final TransferBubbleView bubble, final Context appContext) {
    super();

    this.bubble = bubble;
    this.appContext = appContext;
  }

  @Override
  public void run() {
    new ConversationEventDAO().deleteEvent(appContext, bubble.mListItem.getNewestConversationEvent());
  }
}
