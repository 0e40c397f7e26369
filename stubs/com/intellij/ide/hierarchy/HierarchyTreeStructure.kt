// Stands in for the IntelliJ Platform's hierarchy trees: the host shows a tree from its root, and
// expands a node by asking the tree structure for its children.
package com.intellij.ide.hierarchy

import com.intellij.openapi.project.Project

abstract class HierarchyNodeDescriptor(val project: Project, val parentDescriptor: HierarchyNodeDescriptor?, val isBase: Boolean)

abstract class HierarchyTreeStructure(protected val myProject: Project, baseDescriptor: HierarchyNodeDescriptor) {
    protected var myBaseDescriptor: HierarchyNodeDescriptor = baseDescriptor
    private var myRoot: HierarchyNodeDescriptor = baseDescriptor

    fun setBaseElement(baseElement: HierarchyNodeDescriptor) {
        myBaseDescriptor = baseElement
        myRoot = generateSequence(baseElement) { it.parentDescriptor }.last()
    }

    fun getRootElement(): Any = myRoot

    fun getChildElements(element: Any): Array<Any> = buildChildren(element as HierarchyNodeDescriptor)

    protected abstract fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<Any>
}
