package model

/**
 * One scheduled-call row as the list shows it (schitems). All values are the stored strings:
 * swActive = switchmode ("on"/"off"), sipFlag = occurSave ("1" = SIP), sipDomain = the domain part
 * of occurEverySave, callType = occurFreqSave ("once"/"many"), exactTime = "HH:mm_days",
 * everyTime = "H:M", dur = "m:s" ("-1:-1" = none), sim = the part after "@>", timestamp = nextTime.
 */
class DialItem(
    var id: String,
    var number: String,
    var swActive: String,
    var schType: String,
    var year: String,
    var month: String,
    var day: String,
    var hour: String,
    var min: String,
    var sipFlag: String,
    var sipDomain: String,
    var callType: String,
    var exactTime: String,
    var everyTime: String,
    var dur: String,
    var sim: String,
    var alarmId: String,
    var timestamp: String
)
