package smit.manager.common;

/**
 * Trade parameters of startPBOC. SmitManager reads none of them: the trade was already set up by
 * waitingCard.
 */
public class StartPBOCParam {
    private byte transactionType;
    private String authorizedAmount;
    private String otherAmount;
    private String date;
    private String time;
    private boolean forbidContactCard;
    private boolean forbidContactlessCard;
    private boolean forceOnline;
    private boolean forbidMagicCard;

    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }

    public void setAuthorizedAmount(String authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setForbidContactCard(boolean forbidContactCard) {
        this.forbidContactCard = forbidContactCard;
    }

    public void setForbidContactlessCard(boolean forbidContactlessCard) {
        this.forbidContactlessCard = forbidContactlessCard;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public void setForbidMagicCard(boolean forbidMagicCard) {
        this.forbidMagicCard = forbidMagicCard;
    }
}
