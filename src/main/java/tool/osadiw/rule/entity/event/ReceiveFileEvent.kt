package tool.osadiw.rule.entity.event

/** Posted on EventBus for each transfer received: info is its line in the receive log. */
class ReceiveFileEvent(val info: String)
