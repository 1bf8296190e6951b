package tool.osadiw.rule.entity

/** One number of a contact; equal by value, so a number stored twice under one name is listed once. */
data class ContactsModel(var name: String = "", var content: String = "", var mimeType: String = "")
