square = (x) -> x * x
console.log "#{n} squared is #{square n}" for n in [1..3]
