/**
 * Singly linked element, via next, that computes a transform for one SoftBody index into out.
 */
public abstract class TransformChain {

    public TransformChain next = null;

    public abstract float[] transform(SoftBody body, int index, float[] out);
}
