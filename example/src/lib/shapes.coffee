class Circle
  constructor: (@radius) ->
  area: -> Math.PI * @radius * @radius
