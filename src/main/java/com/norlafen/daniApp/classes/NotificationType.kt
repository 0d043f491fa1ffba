package com.norlafen.daniApp.classes

// The in-app notifications that screens post to each other.
enum class NotificationType {
    newChatMessage,
    newOffer,
    closeChatActivity,
    OpenOrdersActivity,
    CloseStoreActivity
}
