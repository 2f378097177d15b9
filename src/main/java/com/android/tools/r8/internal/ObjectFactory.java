/*
 * Creates default products: a BasicProduct, or a BasicCompositeProduct built from a part and
 * settings.
 */
package com.android.tools.r8.internal;

public abstract class ObjectFactory {
  public Product createProduct() { return new BasicProduct(); }
 public CompositeProduct createComposite(ProductPart part, ProductSettings settings) { return new BasicCompositeProduct(part, settings); }
}
