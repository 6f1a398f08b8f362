package se.drarefen.iab;
// SKELETON
public class IabResult {
    public final int response;
    public IabResult(int response, String message) { this.response = response; }
    public boolean isSuccess() { return response == 0; }
    public boolean isFailure() { return !isSuccess(); }
}
