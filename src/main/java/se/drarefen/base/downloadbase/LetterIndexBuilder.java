/*
 * Builds compact index strings from the first number and then each appended number, prefixed by
 * successive letters from 'a', so new LetterIndexBuilder(3).append(7).append(12) gives "3a7b12".
 */
package se.drarefen.base.downloadbase;

public final class LetterIndexBuilder
{
  protected final StringBuilder buffer = new StringBuilder();
  protected int nextLetter;
  
  public LetterIndexBuilder(int index)
  {
    buffer.append(index);
    nextLetter = 'a';
  }

  public final LetterIndexBuilder append(int index)
  {
    buffer.append((char)nextLetter);
    buffer.append(index);
    ++nextLetter;
    return this;
  }

  @Override
  public final String toString()
  {
    return buffer.toString();
  }
}
