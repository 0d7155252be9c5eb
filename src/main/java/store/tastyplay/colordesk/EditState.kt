package store.tastyplay.colordesk

// Состояние редактирования: коррекции, геометрия, край и качество.
data class EditState(val adjust: Adjustments, val geometry: Geometry, val edge: Int, val quality: Int)
