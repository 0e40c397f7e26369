/*
 * Checks type hierarchy trees built from a scripted server's answers. Each test puts the caret in
 * the text "\nPolygon\nSquare" and asks the support for its pair of trees. It prints one tree
 * fully expanded with show: the first tree holds supertypes and the second holds subtypes.
 */
package dev.j_a.ide.lsp

import com.intellij.ide.hierarchy.HierarchyTreeStructure
import dev.j_a.ide.lsp.api.features.hierarchy.typeHierarchy.LanguageServerTypeHierarchySupport
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture.completedFuture

class TypeHierarchyTest {
    /** Square's supertypes are Polygon, then Shape; Polygon's subtypes are Square and Triangle. The caret on the first line prepares nothing. */
    private val server = object : ScriptedServer(ServerCapabilities().apply { setTypeHierarchyProvider(true) }) {
        val supertypes = mapOf("Square" to listOf("Polygon"), "Polygon" to listOf("Shape"))
        val subtypes = mapOf("Polygon" to listOf("Square", "Triangle"))

        // Names missing from a map give null, not an empty list, so Shape and Triangle answer null
        // and show with no children.
        fun items(names: List<String>?) = names?.map { TypeHierarchyItem(it, SymbolKind.Class, "uri", Range(), Range()) }

        override val documents = object : Documents() {
            override fun prepareTypeHierarchy(params: TypeHierarchyPrepareParams) =
                completedFuture(items(listOf("", "Polygon", "Square").subList(params.position.line, params.position.line + 1).filter { it.isNotEmpty() }))

            override fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams) = completedFuture(items(supertypes[params.item.name]))

            override fun typeHierarchySubtypes(params: TypeHierarchySubtypesParams) = completedFuture(items(subtypes[params.item.name]))
        }
    }

    private fun trees(fixture: Fixture, offset: Int) = runBlocking {
        fixture.editor.caretModel.offset = offset
        LanguageServerTypeHierarchySupport().createTreeStructures(fixture.project, fixture.editor, fixture.file)
    }

    /** The tree as the host shows it: each node with its children, expanded. */
    private fun HierarchyTreeStructure.show(node: Any = getRootElement()): String =
        node.toString() + getChildElements(node).joinToString("") { " (" + show(it) + ")" }

    @Test
    fun `the supertypes tree shows the supertypes of the type at the caret`() {
        Fixture(server, "\nPolygon\nSquare", "shapes.cpp").use { fixture ->
            assertEquals("Square (Polygon (Shape))", trees(fixture, 9)!!.first.show())
        }
    }

    @Test
    fun `the subtypes tree shows the subtypes of the type at the caret`() {
        Fixture(server, "\nPolygon\nSquare", "shapes.cpp").use { fixture ->
            assertEquals("Polygon (Square) (Triangle)", trees(fixture, 1)!!.second.show())
        }
    }

    @Test
    fun `where the server prepares nothing there is no tree`() {
        Fixture(server, "\nPolygon\nSquare", "shapes.cpp").use { fixture ->
            assertNull(trees(fixture, 0))
        }
    }
}
