package application.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/** Hand-written stand-in of the accessor the Compose resources Gradle plugin would generate. */
object Res {
    object drawable
}

// The desktop reader loads the path as is from the class path, i.e. src/main/resources/drawable/icon_vector.xml.
@OptIn(InternalResourceApi::class)
private val iconVector = DrawableResource(
    "drawable:icon_vector",
    setOf(ResourceItem(emptySet(), "drawable/icon_vector.xml", -1, -1)),
)

val Res.drawable.icon_vector: DrawableResource
    get() = iconVector
