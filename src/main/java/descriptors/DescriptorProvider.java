package descriptors;

import kotlin.reflect.jvm.internal.impl.descriptors.z0_2;

import model.OwnerDescriptor;

/**
 * Implementers supply an OwnerDescriptor on top of everything z0_2 requires.
 */
public interface DescriptorProvider extends z0_2 {
   OwnerDescriptor getOwnerDescriptor();
}
