/**
 * Stand-in for the operator's premium-SMS billing, which is not rebuilt here. It keeps the number
 * and text it is given, sends nothing and answers unpaid; only a test's own call sets paid.
 */
public final class LicenseChecker {
    public static LicenseChecker getInstance() {
        if (instance == null) {
            instance = new LicenseChecker();
        }
        return instance;
    }

    public void setMessage(String number, String text) {
        this.number = number;
        this.text = text;
    }

    /**
     * Returns whether the game was paid for.
     */
    public boolean send() {
        return paid;
    }

    static boolean paid;
    String number;
    String text;
    private static LicenseChecker instance;
}
