package se.drarefen.books.ikkvold;
// SKELETON
public class Sprite { public void draw() {} }
