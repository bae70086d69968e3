package descriptors;

import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptorWithSource;

/**
 * Implementers supply an owner descriptor on top of everything DeclarationDescriptorWithSource
 * requires.
 */
public interface DescriptorProvider extends DeclarationDescriptorWithSource {
   DeclarationDescriptor getOwnerDescriptor();
}
