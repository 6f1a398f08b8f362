package se.drarefen.iab;
// SKELETON
import java.util.*;
public class Inventory {
    public List<String> getAllSkus() { return new ArrayList<String>(); }
    public Purchase getPurchase(String sku) { return null; }
}
